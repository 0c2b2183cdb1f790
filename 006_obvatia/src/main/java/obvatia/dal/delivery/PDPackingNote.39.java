package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOPnl;
import obvatia.dto.tla.TLAPackingNoteDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote>
{
	private PDPackingNoteLine     pdPackingNoteLine;

	public List<String> getCNReferenceListForCustomerAndDate(long customerID, Date deliveryDate) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<String> cnReferencesList = new ArrayList<String>();
		String sqlStatement = null;

		try
		{
			sqlStatement = "select distinct CN.EXTERNALORDERNUMBER" //
			        + "  from CONSIGNMENTNOTE CN" //
			        + " where CN.CUSTOMER_LINK_ID = ?" //
			        + "   and CN.DELIVERYDATE = ?" //
			        + "   and CN.STATUS_ID = ?" //
			        + "   and CN.BUSINESSUNIT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, deliveryDate);
			// Only consignment notes with status code "30" for the session's current business unit
			// are considered. Duplicate order numbers are collapsed by DISTINCT.
			stmt.setLong(i++, appServerCache.getStatusID("CN", "30", getSession().getLocale()));
			stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());

			rs = stmt.executeQuery();
			while (rs.next())
			{
				cnReferencesList.add(rs.getString(1));
			}
		}
		catch (final SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// On an SQL error, whatever was collected before the handler ran is returned. The list is
		// empty if nothing was read.
		return cnReferencesList;
	}

	/**
	 *  @param isBM4DeliveryNotes - used in case when we generate invoiceheaders for both BM1 (CONSN) & BM4 (PN)
	 *  is true - and if so we will not insert the PNlines associated with CONSN
	 */
	public void insertPNLDELINVForInvoiceHeader(ArrayList<PackingNote> deliveryNotes, InvoiceHeader invoiceHeader,
	        boolean isBM4DeliveryNotes) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		// One timestamp is taken per call and shared by every inserted row.
		final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		PreparedStatement stmt = null;
		// An empty or null list returns before any statement is prepared.
		if (CollectionUtils.isEmpty(deliveryNotes))
			return;
		try
		{
			final String sqlStatement = "INSERT INTO packingnotelinedelivinv (packingnoteline_id, invoiceheader_id, systemuser_id, timestamp)" + "VALUES (?, ?, ?, ?)";
			stmt = con.prepareStatement(sqlStatement);
			for (PackingNote pn : deliveryNotes)
			{
				// The status is loaded only when it is absent, so that the note carries its status
				// before the origin check.
				if (pn.getStatus() == null)
					pn = loadPackingNoteStatus(pn);
				// For a BM4 run, origin-19 notes are skipped because their lines are handled as
				// consignment-note lines.
				if (isBM4DeliveryNotes && pn.getOrigin() == 19)
					continue;
				ArrayList pnLines = pn.getPackingNoteLinesIds();
				if (pnLines != null)
				{
					for (final Iterator itForPNlines = pnLines.iterator(); itForPNlines.hasNext();)
					{
						final long pnlID = ((Long) itForPNlines.next()).longValue();
						// -1 entries in the id list are skipped and never looked up.
						if (pnlID == -1)
							continue;
						PackingNoteLine pnl = pdPackingNoteLine.loadMinimalInfoForPNLDelivInv(pnlID, invoiceHeader.getInvoiceDate());
						// A line that already has an invoice header is not linked again.
						if (pnl.getInvoiceHeader() != null)
							continue;
						// A line is linked only when it has a product list whose billing method is
						// 4, or when its note has origin 19.
						if (pnl.getProductListPerCustomer() != null
						        && (pnl.getProductListPerCustomer().getBillingMethod() == 4 || pn.getOrigin() == 19))
						{
							stmt.setLong(1, pnlID);
							stmt.setLong(2, invoiceHeader.getID());
							stmt.setLong(3, getSysUserID());
							stmt.setTimestamp(4, timestamp);
							// A failing insert is only logged, and the loop continues with the
							// next line. This means one bad line does not stop the other lines
							// from being linked.
							try
							{
								stmt.executeUpdate();
							}
							catch (final SQLException se)
							{
								ExceptionHandlerServer.handleWithLogOnly(se, se.getMessage());
							}
						}
					}
				}
			}
		}
		catch (final Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria sc) throws ServerArchipelException
	{
		final List<PackingNote> notes = new ArrayList<PackingNote>();
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean includeProcessed = false;
		long customerID = -1, routeControlID = -1;
		Date productionDate = null, deliveryDate = null;
		final long languageID = getSession().getCurrentLanguage().getID();
		final long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		final long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		final long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		final long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
		String sqlStatement = "select PN.PACKINGNOTE_ID,\n" //
		        + "\t\t\t\tPN.NOTENUMBER,\n" //
		        + "       PN.DELIVERYDATE,\n" //
		        + "       PN.CREATIONTIMESTAMP,\n" //
		        + "       PN.PRODUCTIONDATE,\n" //
		        + "       case \n" //
		        + "         when PN.STATUS_ID = ? then \n" //
		        + "          PN.NUMBEROFCOLLI \n" //
		        + "         else NULL\n" //
		        + "       end case,\n" //
		        + "       (select count(*) \n" //
		        + "          from PACKINGNOTECONTAINER PNC \n" //
		        + "          where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID),\n" //
		        + "       PN.STATUS_ID,\n" //
		        + "       (select SD.DESCRIPTION\n" //
		        + "          from STATUS_DESC SD\n" //
		        + "         where SD.STATUS_ID = PN.STATUS_ID\n" //
		        + "           and SD.LANGUAGE_ID = ?),\n" //
		        + "       (select S.CODE from STATUS S where S.STATUS_ID = PN.STATUS_ID),\n" //
		        + "       PN.DEADLINE,\n" //
		        + "       PN.REFERENCENUMBER,\n" //
		        + "       PN.ROUTE_ID,\n" //
		        + "       (select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = PN.ROUTE_ID) ROUTENUMBER,\n" //
		        + "       (select R.DESCRIPTION from ROUTE R where R.ROUTE_ID = PN.ROUTE_ID) ROUTEDESCRIPTION,\n" //
		        + "       PN.DISTRIBUTIONPOINT_ID,\n" //
		        + "       DP.DISTRIBUTIONPOINTNUMBER,\n" //
		        + "       DP.DESCRIPTION,\n" //
		        + "\t\t\t\tDT.DEPARTMENT_ID,\n" //
		        + "       DT.DEPARTMENTNUMBER,\n" //
		        + "       DT.DESCRIPTION,\n" //
		        + "       C.CUSTOMER_ID,\n" //
		        + "       C.CUSTOMERNUMBER,\n" //
		        + "       C.NAME,\n" //
		        + "       (select sum(PNL.DELIVEREDAMOUNT) / sum(PNL.TOBEDELIVEREDAMOUNT)\n" //
		        + "          from PACKINGNOTELINE PNL\n" //
		        + "         where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNL.TOBEDELIVEREDAMOUNT > 0) PERCENTAGESCANNED,\n" //
		        + "\t\t\t\tPN.PNREMARK,\n" //
		        + " \t\t\tPN.ROUTECONTROL_ID,\n" //
		        + "\t\t\t\t(select RC.INVOICESGENERATED from ROUTECONTROL RC where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID),\n" //
		        + "\t\t\t\tPN.TRANSPORTARTICLE_ID, PN.PROCESSBUSINESSUNIT_ID, PN.INTERNALPROCESSINGBU_ID \n" //
		        + "  from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C\n" //
		        + " where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" //
		        + "   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" //
		        + "   and DT.CUSTOMER_ID = C.CUSTOMER_ID\n" + "   and PN.PROCESSBUSINESSUNIT_ID = ?\n" //
		        + "   and PN.ORIGIN IN(?, ?, ?)\n";

		// Each recognised condition is removed from sc after being read, so it is not applied a
		// second time elsewhere.
		SelectionCriteria.ConditionObject co = sc.getConditionForField("customerID");
		if (co != null)
		{
			customerID = ((Long) co.getValue()).longValue();
			sc.removeCondition(co);
			sqlStatement = sqlStatement + " and C.CUSTOMER_ID = ?\n";
		}

		co = sc.getConditionForField("routeControlId");
		if (co != null)
		{
			routeControlID = ((Long) co.getValue()).longValue();
			sc.removeCondition(co);
			sqlStatement = sqlStatement + " and PN.ROUTECONTROL_ID  = ?\n";
		}

		co = sc.getConditionForField("includeProcessed");
		if (co != null)
		{
			includeProcessed = ((Boolean) co.getValue()).booleanValue();
			sc.removeCondition(co);
		}

		// Only new and in-progress notes are listed by default. includeProcessed widens the list
		// to processed and packed notes, which needs two extra binds.
		sqlStatement = sqlStatement + (includeProcessed ? " and PN.STATUS_ID in (?, ?, ?, ?)\n" : " and PN.STATUS_ID in (?, ?)\n");

		co = sc.getConditionForField("productionDate");
		if (co != null)
		{
			productionDate = (Date) co.getValue();
			sc.removeCondition(co);
			sqlStatement = sqlStatement + "   and PN.PRODUCTIONDATE = ?\n";
		}

		co = sc.getConditionForField("deliveryDate");
		if (co != null)
		{
			deliveryDate = (Date) co.getValue();
			sc.removeCondition(co);
			sqlStatement = sqlStatement + "   and PN.DELIVERYDATE = ?\n";
		}

		// The sort is by column position: 3 is DELIVERYDATE, 13 is ROUTE_ID and 22 is CUSTOMER_ID.
		// Adding or removing a selected column before these shifts the sort silently.
		sqlStatement += "\torder by 3, 13, 22";

		try
		{
			stmt = con.prepareStatement(sqlStatement);
			// The bind order must follow the placeholder order in the built SQL: the CASE status,
			// the language, the business unit, the three origins, then the optional customer and
			// route control, then the statuses, then the optional dates. Each optional value is
			// bound only under the same condition that added its clause.
			int index = 1;
			stmt.setLong(index++, statusProcessed);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 22);
			stmt.setInt(index++, 1);

			// This test must agree with the one that appended the clause. A condition value of 0
			// or less would add the "?" but leave it unbound.
			if (customerID > 0)
				stmt.setLong(index++, customerID);
			if (routeControlID > 0)
				stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, statusInProgress);
			if (includeProcessed)
			{
				stmt.setLong(index++, statusProcessed);
				stmt.setLong(index++, statusPacked);
			}

			if (productionDate != null)
			{
				stmt.setDate(index++, productionDate);
			}

			if (deliveryDate != null)
			{
				stmt.setDate(index++, deliveryDate);
			}

			rs = stmt.executeQuery();

			while (rs.next())
			{
				index = 1;
				final PackingNote packingNote = new PackingNote(rs.getLong(index++));
				packingNote.setNoteNumber(rs.getLong(index++));
				packingNote.setDeliveryDate(rs.getDate(index++));
				packingNote.setCreationTimestamp(rs.getTimestamp(index++));
				packingNote.setProductionDate(rs.getDate(index++));
				// NUMBEROFCOLLI is selected only for processed notes and is NULL otherwise.
				// getLong turns that NULL into 0, so unprocessed notes report 0 colli.
				packingNote.setNumberOfColli(rs.getLong(index++));
				packingNote.setBulkPackingNoteNumber(rs.getLong(index++)); // PNContainers
				packingNote.setStatus(new Status(rs.getLong(index++))); // Status
				packingNote.getStatus().addDescription(
				        new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				packingNote.getStatus().setCode(rs.getString(index++));
				packingNote.setDeadline(rs.getTime(index++));
				packingNote.setReferenceNumber(rs.getString(index++));

				// ROUTENUMBER and ROUTEDESCRIPTION are read only when the route exists. Without a
				// route, index must still move past both columns so later reads stay aligned.
				final long routeId = rs.getLong(index++);
				if (!rs.wasNull())
				{
					packingNote.setRoute(new Route(routeId));
					packingNote.getRoute().setRouteNumber(rs.getInt(index++));
					packingNote.getRoute().setDescription(rs.getString(index++));
				}
				else
					// to skip values in case there is no route
					index += 2;

				final DistributionPoint dp = new DistributionPoint(rs.getLong(index++));
				dp.setDistributionPointNumber(rs.getInt(index++));
				dp.setDescription(rs.getString(index++));

				final Department department = new Department(rs.getLong(index++));
				department.setNumber(rs.getLong(index++));
				department.setDescription(rs.getString(index++));

				final Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setName(rs.getString(index++));

				department.setCustomer(customer);
				dp.setDepartment(department);
				packingNote.setDistributionPoint(dp);

				// PERCENTAGESCANNED is NULL when the note has no line with TOBEDELIVEREDAMOUNT >
				// 0. In that case -1.0 marks "no ratio". For example, delivered 30 and to-be 40
				// give 0.75.
				final double sum = rs.getDouble(index++);
				if (!rs.wasNull())
					packingNote.setTotalAmount(sum);
				else
					packingNote.setTotalAmount(-1.0);

				packingNote.setPnRemark(rs.getString(index++));

				// The INVOICESGENERATED column is read only when a route control is linked.
				// Otherwise it is skipped by the index++ below.
				long rcID = rs.getLong(index++);
				if (!rs.wasNull())
				{
					packingNote.setRouteControl(new RouteControl(rcID));
					packingNote.getRouteControl().setInvoicesGenStatus(rs.getInt(index++));
				}
				else
					index++;

				// This runs one extra load per packing note inside the loop, while the result set
				// is still open.
				packingNote.setAllPNContainers(genericLoadAll(packingNote.getID(), PackingNoteContainer.class));

				packingNote.setTransportArticle(new TransportArticle(rs.getLong(index++)));
				packingNote.setProcessBU(new BusinessUnit(rs.getLong(index++)));
				if (!rs.wasNull())
					packingNote.setInternalProcessingBU(new BusinessUnit(rs.getLong(index)));
				notes.add(packingNote);
			}
		}
		catch (final SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return notes;
	}

	public String getPNReferenceNumber(long id) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try
		{
			sqlStatement = "SELECT PN.REFERENCENUMBER" //
			        + "  FROM PACKINGNOTE PN" //
			        + "  WHERE PN.PACKINGNOTE_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, id);
			rs = stmt.executeQuery();
			// An unknown id gives "", and so does any exception, so callers cannot tell an absent
			// note from a failure.
			if (!rs.next())
				return "";
			return rs.getString(1);
		}
		catch (final Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return "";
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	public List<DTOPnl> getCollectionForExportToGalaxie(SelectionCriteria sc) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		final List<DTOPnl> pnList = new ArrayList<DTOPnl>();

		try
		{
			String sqlStatement = "select A.PACKINGNOTE_ID, \n" //
			        + "\t\t\t\tA.NOTENUMBER, \n" //
			        + "       BU.CODE, \n" //
			        + "       A.DELIVERYDATE, \n" //
			        + "\t\t\t\tB.NAME, \n" //
			        + "       C.DEPARTMENTNUMBER, \n" //
			        + "\t\t\t\tC.DESCRIPTION, \n" //
			        + "       D.DISTRIBUTIONPOINTNUMBER, \n" //
			        + "\t\t\t\tD.DESCRIPTION, \n" //
			        + "\t\t\t\tP.CODE, \n" //
			        + "       SD.CODE, \n" //
			        + "       X.DELAMOUNT \n" //
			        + "  from PACKINGNOTE A, \n" //
			        + "       CUSTOMER B, \n" //
			        + "       DEPARTMENT C, \n" //
			        + "       DISTRIBUTIONPOINT D, \n" //
			        + "       STATUS S , \n" //
			        + "       PRODUCT P, \n" //
			        + "       SIZEDEFINITION SD \n";

			long plantID = -1;
			SelectionCriteria.ConditionObject co = sc.getConditionForField("plant");
			// The BU inline view and its join condition are added only when a "plant" condition is
			// present. A null plant value leaves plantID at -1, so the view is added but the join
			// is not.
			if (co != null)
			{
				plantID = (co.getValue() != null ? ((Long) co.getValue()).longValue() : -1);
				sqlStatement = sqlStatement + " , \n" //
				        + "       (select BU1.BUSINESSUNIT_ID, BU1.CODE \n" //
				        + "          from BUSINESSUNIT BU1 \n" //
				        + "         where BU1.PLANT_ID = " + plantID + " ) BU \n";
				sc.removeCondition(co);
			}

			// X sums DELIVEREDAMOUNT per note, product and size, so the export has one row per
			// combination. For example, two lines with amounts 3 and 4 for the same product and
			// size give one row with 7.
			sqlStatement = sqlStatement.concat(", \n" //
			        + "       (select PACKINGNOTE_ID, \n" //
			        + "               PRODUCT_ID, \n" //
			        + "               SIZEDEFINITION_ID, \n" //
			        + "               sum(DELIVEREDAMOUNT) DELAMOUNT \n" //
			        + "          from PACKINGNOTELINE \n" //
			        + "         group by PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID) X \n");

			sqlStatement = sqlStatement.concat(" where A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID \n" //
			        + "   and D.DEPARTMENT_ID = C.DEPARTMENT_ID \n" //
			        + "   and C.CUSTOMER_ID = B.CUSTOMER_ID \n" //
			        + "   and A.STATUS_ID = S.STATUS_ID \n");

			if (plantID > 0)
				sqlStatement = sqlStatement.concat(" and A.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID \n");

			sqlStatement = sqlStatement.concat(" and X.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n" //
			        + " and X.PRODUCT_ID = P.PRODUCT_ID \n" //
			        + "   and SD.SIZEDEFINITION_ID = X.SIZEDEFINITION_ID ");

			final String sqlWhere = getSQLWhere(sc);
			// The ordering uses BU.CODE, so it relies on the plant view being present in the FROM
			// clause.
			final String sqlOrderBy = "\n order by BU.CODE, A.NOTENUMBER, P.CODE, SD.CODE ";

			sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
			sqlStatement = sqlStatement.concat(sqlOrderBy);

			stmtLoadAll = con.prepareStatement(sqlStatement);

			// Binding happens only when getSQLWhere produced a clause. The remaining conditions in
			// sc must match its placeholders.
			if (sqlWhere != null)
			{
				doBindVariables(stmtLoadAll, sc);
			}

			rs = stmtLoadAll.executeQuery();

			while (rs.next())
			{
				int index = 1;
				final DTOPnl pnl = new DTOPnl();
				pnl.setNoteID(rs.getLong(index++));
				pnl.setNoteNumber(rs.getLong(index++));
				pnl.setProcessBUCode(rs.getString(index++));
				pnl.setDeliveryDate(rs.getDate(index++));
				pnl.setCustomerName(rs.getString(index++));
				pnl.setDepartmentNumber(rs.getLong(index++));
				pnl.setDepartmentDesc(rs.getString(index++));
				pnl.setDistributionPointNumber(rs.getLong(index++));
				pnl.setDistributionPointDesc(rs.getString(index++));
				pnl.setProductCode(rs.getString(index++));
				pnl.setSizeDefinitionCode(rs.getString(index++));
				// The summed amount is read as an int, so fractional sums are truncated.
				pnl.setDeliveredAmount(rs.getInt(index++));

				pnList.add(pnl);
			}
		}
		catch (final Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmtLoadAll);
		}

		return pnList;
	}

	public TLAPackingNoteDTO getPackingNoteByContainerIDForTLA(final long containerID) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		TLAPackingNoteDTO tlaPackingNoteDTO = null;

		try
		{
			// The inner query orders a container's packing-note links newest first (highest
			// PACKINGNOTECONTAINER_ID), and ROWNUM = 1 outside it keeps only that row. ROWNUM must
			// stay outside the ordered subquery, because filtering on it in the same query level
			// would pick a row before sorting.
			final String sqlStatement = "select *\r\n" + "  from (select PN.ROUTECONTROL_ID,\r\n" + "               S.CODE,\r\n"
			        + "               RC.DRIVINGDATE,\r\n" + "               PN.TRUCKLOADTIMESTAMP\r\n"
			        + "          from PACKINGNOTECONTAINER PNC\r\n" + "          left join PACKINGNOTE PN\r\n"
			        + "            on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + "          left join ROUTECONTROL RC\r\n"
			        + "            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID, STATUS S\r\n"
			        + "         where PNC.CONTAINER_ID = ?\r\n" + "           and PN.STATUS_ID = S.STATUS_ID\r\n"
			        + "           and PN.ORIGIN not in (?, ?, ?)\r\n"
			        + "         order by PNC.PACKINGNOTECONTAINER_ID desc)\r\n" + " where ROWNUM = 1";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, containerID);
			// These three values fill the "ORIGIN not in (?, ?, ?)" list in this order. Changing
			// the list's length means changing these binds too.
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 6);
			stmt.setInt(index, 12);
			rs = stmt.executeQuery();

			// Returns null when the container has no matching packing note, so callers must handle
			// a null result.
			if (rs.next())
			{
				index = 1;
				tlaPackingNoteDTO = new TLAPackingNoteDTO();
				tlaPackingNoteDTO.setRouteControlID(rs.getLong(index++));
				tlaPackingNoteDTO.setStatusCode(rs.getString(index++));
				tlaPackingNoteDTO.setDrivingDate(rs.getDate(index++));
				tlaPackingNoteDTO.setTruckLoadTimestamp(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
			}
		}
		catch (final Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return tlaPackingNoteDTO;
	}
}
