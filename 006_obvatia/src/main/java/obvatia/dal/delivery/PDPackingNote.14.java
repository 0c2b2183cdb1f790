package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate <PackingNote> {

	private PDSizeDefinition pdSizeDefinition;

	public void setDeliveryNotesToInvoiced(List<PackingNote> deliveryNotes,
			InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtContainer = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			String sqlStatement;
			int updates;

			// Returning here happens before any statement is prepared, so an empty or null list
			// touches nothing.
			if (deliveryNotes == null || deliveryNotes.isEmpty()) {
				return;
			}

			 sqlStatement = "update PACKINGNOTECONTAINER\n"
					+ "   set INVOICEHEADER_ID = ?, \n"
					+ "        SYSTEMUSER_ID = ?, \n"
					+ "        TIMESTAMP = ? \n" + "   where "
					+ "PACKINGNOTECONTAINER_ID = ? and INVOICEHEADER_ID is null ";
			stmtContainer = con.prepareStatement(sqlStatement);

			Iterator<PackingNote> it = deliveryNotes.iterator();
			while (it.hasNext()) {
				PackingNote pn = (PackingNote) (it.next());
				ArrayList pnLines = pn.getPackingNoteLinesIds();
				updates = 0;

				if (pnLines != null && !pnLines.isEmpty()) {
					sqlStatement = "update PACKINGNOTELINE\n"
							+ "\t\tset INVOICEHEADER_ID = ?, \n"
							+ "\t\t\t\t SYSTEMUSER_ID = ?, \n"
							+ "\t\t\t\t TIMESTAMP = ? \n"
							+ "\t\twhere (nvl(INVOICEHEADER_ID, 0) = 0 or INVOICEHEADER_ID = ? ) and "
							+ prepareConditionsForSqlInSplitted(
									"PACKINGNOTELINE_ID", pnLines.size());

					stmt = con.prepareStatement(sqlStatement);

					Iterator itForPNlines = pnLines.iterator();
					stmt.setLong(1, invoiceHeader.getID());
					stmt.setLong(2, getSysUserID());
					stmt.setTimestamp(3, timestamp);
					stmt.setLong(4, invoiceHeader.getID());

					// Parameters 1 to 4 are taken by the SET values and the invoice header check,
					// so line IDs start at index 5; for 3 lines they fill indexes 5, 6 and 7.
					for (int k = 5; k < (pnLines.size() + 5); k++) {
						stmt.setLong(k, ((Long) itForPNlines.next())
								.longValue());
					}
					updates += stmt.executeUpdate();
				}

				List allPNContainers = pn.getAllPNContainers();
				if (allPNContainers != null) {
					Iterator itForPNContainers = allPNContainers.iterator();
					while (itForPNContainers.hasNext()) {
						PackingNoteContainer pnc = (PackingNoteContainer) itForPNContainers
								.next();

						if (pnc != null) {
							stmtContainer.setLong(1, invoiceHeader.getID());
							stmtContainer.setLong(2, getSysUserID());
							stmtContainer.setTimestamp(3, timestamp);
							stmtContainer.setLong(4, pnc.getID());
							updates += stmtContainer.executeUpdate();
						}
					}
				}

				// A note without lines and containers still gets its invoice status updated
				if ((pnLines == null || pnLines.isEmpty())
						&& (allPNContainers == null || allPNContainers
								.isEmpty())) {
					updates += 1;
				}

				// The status is refreshed only when at least one line or container row changed, or
				// the note had neither.
				if (updates > 0) {
					updateInvoiceStatus(pn.getID());
				}
				// The line statement is rebuilt for every note because the number of IN
				// placeholders depends on that note's line count.
				DbUtils.close(stmt);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
				if (stmtContainer != null) {
					stmtContainer.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Unlinks packing note lines from the invoice when their product list entry is flagged false
	 * in plpcBillingDay. Returns without work on an empty note list, a null invoice header or no
	 * such entries.
	 */
	public void updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(
			ArrayList<PackingNote> deliveryNotes, InvoiceHeader invoiceHeader,
			Map<Long, Boolean> plpcBillingDay) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		java.sql.Timestamp timestamp = java.sql.Timestamp
				.valueOf(LocalDateTime.now());
		PreparedStatement stmtDeliveryDays = null;

		if (CollectionUtils.isEmpty(deliveryNotes) || invoiceHeader == null) {
			return;
		}
		// Only entries mapped to false are kept; these product list IDs are the ones whose lines
		// are unlinked below.
		List<Long> plpcIdsThatAreOnDeliveryDay = plpcBillingDay.entrySet()
				.stream().filter(entry -> !entry.getValue())
				.map(entry -> entry.getKey()).collect(Collectors.toList());
		// With no such IDs the IN list would be empty, so nothing is done.
		if (CollectionUtils.isEmpty(plpcIdsThatAreOnDeliveryDay)) {
			return;
		}
		try {
			long sizeStarID = pdSizeDefinition.getSizeStarID();
			String sqlStatement = "update PACKINGNOTELINE PNL\r\n"
					+ "   set PNL.INVOICEHEADER_ID = ?, PNL.SYSTEMUSER_ID = ?, PNL.timestamp = ?\r\n"
					+ " where PNL.PACKINGNOTELINE_ID = ?\r\n"
					+ "   and PNL.PACKINGNOTE_ID = ?\r\n"
					+ "   and PNL.INVOICEHEADER_ID = ?\r\n" +

					"   and exists\r\n" + " (select *\r\n"
					+ "          from PRODUCTLISTPERCUSTOMER PLPC\r\n"
					+ "         where PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +

					"           and (PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?)\r\n"
					+ "           and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n";

			// The IN condition is appended inside the EXISTS sub-select, and the closing
			// parenthesis ends that sub-select.
			String sqlStatementForPLPCIdsDeliveryDay = sqlStatement
					+ "\r\n and \r\n"
					+ prepareConditionsForSqlInSplitted(
							"PLPC.PRODUCTLISTPERCUSTOMER_ID",
							plpcIdsThatAreOnDeliveryDay,
							plpcIdsThatAreOnDeliveryDay.size()) + ")\r\n";
			stmtDeliveryDays = con
					.prepareStatement(sqlStatementForPLPCIdsDeliveryDay);

			// Notes whose line ID list is null are skipped; each line runs as its own single-row
			// update.
			for (PackingNote pn : deliveryNotes) {
				if (pn.getPackingNoteLinesIds() != null) {
					for (Long pnlID : pn.getPackingNoteLinesIds()) {
						// The invoice header is set to NULL, and only for lines still linked to
						// the given invoice header, bound at index 6.
						stmtDeliveryDays.setNull(1, Types.NUMERIC);
						stmtDeliveryDays.setLong(2, getSysUserID());
						stmtDeliveryDays.setTimestamp(3, timestamp);
						stmtDeliveryDays.setLong(4, pnlID);
						stmtDeliveryDays.setLong(5, pn.getID());
						stmtDeliveryDays.setLong(6, invoiceHeader.getID());
						stmtDeliveryDays.setLong(7, sizeStarID);
						stmtDeliveryDays.executeUpdate();
					}
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmtDeliveryDays);

		}

	}

	public PackingNote getLastNote(long distributionPointID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE, PN.STATUS_ID, STATUS.CODE, "
					+ getCFsDescriptionSubSelect("PN.STATUS_ID", "STATUS")
					+ ", PN.ORIGIN from PACKINGNOTE PN, STATUS where PN.STATUS_ID = STATUS.STATUS_ID and PN.DISTRIBUTIONPOINT_ID = ? "
					+ "order by PN.TIMESTAMP desc";
			stmt = con.prepareStatement(sqlStatement);
			// The first placeholder belongs to the description sub-select, so the language ID is
			// bound before the distribution point.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, distributionPointID);

			rs = stmt.executeQuery();
			// Only the most recently stamped note is read; ordering is by TIMESTAMP descending, so
			// any further rows are ignored.
			if (rs.next()) {
				PackingNote pn = new PackingNote(rs.getLong(1));
				pn.setNoteNumber(rs.getLong(2));
				pn.setDeliveryDate(rs.getDate(3));
				pn.setStatus(new Status(rs.getLong(4)));
				pn.getStatus().setCode(rs.getString(5));
				pn.getStatus().addDescription(
						new DescriptionObject('X', getSession()
								.getCurrentLanguage(), rs.getString(6)));
				pn.setOrigin(rs.getInt(7));
				return pn;
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	// Get the first packing note from the given note number on with status code 10 or 20.
	public PersistentObject getNextNoteNumber(long noteNumber,
			long plantDepartmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote packingNote = null;
		try {
			String sqlStatement = "SELECT A.PACKINGNOTE_ID, A.EMPLOYEE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, A.DELIVERYDATE, A.REMARK, A.STATUS_ID, "
					+ "A.DISTRIBUTIONPOINT_ID, A.DELIVERYPOINT_ID, A.PLANTDEPARTMENT_ID, A.TRANSPORTARTICLE_ID, A.PROCESSBUSINESSUNIT_ID, A.INVOICEBUSINESSUNIT_ID, "
					+ "A.ROUTE_ID, A.CLEANRETURN, A.DEADLINE, A.SYSTEMUSER_ID, A.TIMESTAMP "
					+ ",A.SEQUENCENUMBER "
					+ ",A.OCCUPANCY "
					+ ",A.ORIGIN "
					+ "FROM PACKINGNOTE A left outer join ROUTE E on A.ROUTE_ID = E.ROUTE_ID, CUSTOMER B,DEPARTMENT C,DISTRIBUTIONPOINT D,STATUS S "
					+ "WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID "
					+ "AND D.DEPARTMENT_ID = C.DEPARTMENT_ID "
					+ "AND C.CUSTOMER_ID = B.CUSTOMER_ID "
					+ "AND A.STATUS_ID = S.STATUS_ID "
					+ "AND A.NOTENUMBER >= ? " + "AND S.STATUSTYPE = 'PN' "
					+ "AND ";
			if (plantDepartmentID > 0) {
				sqlStatement += "A.PLANTDEPARTMENT_ID = ? " + "AND ";
			}
			sqlStatement += "(S.CODE = '20' " + "OR S.CODE = '10') "
					+ "order by A.NOTENUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, noteNumber);
			// The placeholder index must follow the conditional SQL above; adding a placeholder
			// before it shifts this binding.
			if (plantDepartmentID > 0) {
				stmt.setLong(2, plantDepartmentID);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				packingNote = new PackingNote(id);
				long idEmployee = rs.getLong(2);
				// A NULL employee or route column reads as 0, so wasNull is checked to keep the
				// reference null instead of creating an object with ID 0.
				if (rs.wasNull()) {
					packingNote.setEmployee(null);
				} else {
					packingNote.setEmployee(new Employee(idEmployee));
				}
				packingNote.setNoteNumber(rs.getLong(3));
				packingNote.setProductionDate(rs.getDate(4));
				packingNote.setDeliveryDate(rs.getDate(5));
				packingNote.setRemark(rs.getString(6));
				packingNote.setStatus(new Status(rs.getLong(7)));
				packingNote.setDistributionPoint(new DistributionPoint(rs
						.getLong(8)));
				packingNote
						.setDeliveryPoint(new DeliveryPoint(rs.getLong(9)));
				packingNote.setPlantDepartment(new PlantDepartment(rs
						.getLong(10)));
				packingNote.setTransportArticle(new TransportArticle(rs
						.getLong(11)));
				packingNote.setProcessBU(new BusinessUnit(rs.getLong(12)));
				packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(13)));
				long idRoute = rs.getLong(14);
				if (rs.wasNull()) {
					packingNote.setRoute(null);
				} else {
					packingNote.setRoute(new Route(idRoute));
				}
				packingNote.setCleanReturn("Y".equals(rs.getString(15)));
				packingNote.setDeadline(rs.getTime(16));
				packingNote.setSystemUserID(rs.getLong(17));
				packingNote.setTimestamp(rs.getTimestamp(18));
				packingNote.setSequenceNumber(rs.getByte(19));
				packingNote.setOccupancy(rs.getShort(20));
				packingNote.setOrigin(rs.getInt(21));
				// The route is loaded only when present; containers are loaded by the note's ID.
				this.genericLoadInfo(packingNote.getStatus());
				this.genericLoad(packingNote.getDistributionPoint());
				this.genericLoadInfo(packingNote.getDistributionPoint()
						.getDepartment());
				this.genericLoadInfo(packingNote.getDistributionPoint()
						.getDepartment().getCustomer());
				this.genericLoadInfo(packingNote.getPlantDepartment());
				if (packingNote.getRoute() != null) {
					this.genericLoad(packingNote.getRoute());
				}
				packingNote.setAllPNContainers(this.genericLoadAll(
						packingNote.getID(), PackingNoteContainer.class));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNote;
	}

	/**
	 * Returns one PackingNoteLine per row, each pointing to a freshly built PackingNote, so lines
	 * of the same note do not share one note object. passNumbers chooses whether the IDs are
	 * matched against note numbers or packing note IDs. Null or empty input returns null.
	 */
	public ArrayList getBundlePackingNotes(ArrayList pnIDs, boolean passNumbers)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlWhere = "";
			StringBuilder result = new StringBuilder("");

			if (pnIDs == null || pnIDs.isEmpty()) {
				return null;
			}
			// Builds a comma-separated list of the IDs; each element must be a Long or the cast
			// fails.
			for (int k = 0; k < pnIDs.size(); k++) {

				if (k == 0) {

					ABSStringUtils.concatenateStringsToStringBuilder(result,
							new String[] { "" + ((Long) pnIDs.get(k)).longValue() });
				} else {
					ABSStringUtils.concatenateStringsToStringBuilder(result,
							new String[] { ", " + ((Long) pnIDs.get(k)).longValue() });
				}
			}
			sqlWhere += result.toString();

			String sqlStatement = "SELECT H.PACKINGNOTE_ID, H.NOTENUMBER,"
					+ " H.PLANTDEPARTMENT_ID, PD.CODE, "
					+ "    dp.distributionpoint_id, dp.distributionpointnumber, d.department_id, d.departmentnumber, "
					+ "    C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.PAYMENTMETHOD, C.VISITADDRESS_ID, "
					+ "   l.packingnoteline_id, l.standardamount, l.tobedeliveredamount, "
					+ "   l.product_id, p.code p_code, "
					+ getCFsDescriptionSubSelect("L.PRODUCT_ID", "PRODUCT")
					+ " p_desc, p.packingamount, "
					+ "   l.sizedefinition_id, s.code s_code, "
					+ getCFsDescriptionSubSelect("L.SIZEDEFINITION_ID",
							"SIZEDEFINITION") + " s_desc, "
					+ "    l.finishingmethod_id, f.code, "
					+ getCFsDescriptionSubSelect("L.FINISHINGMETHOD_ID",
							"FINISHINGMETHOD")
					+ " f_desc, "
					+ "   (select ps.packingamount from productsize ps "
					+ "     where ps.product_id = l.product_id "
					+ "      and ps.sizedefinition_id = l.sizedefinition_id) ps_bundle, "
					+ "    H.ROUTECONTROL_ID, h.stopnumber, h.deliverydate FROM PACKINGNOTE H, PLANTDEPARTMENT PD, "
					+ "     DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C, "
					+ "     packingnoteline l, product p, sizedefinition s, finishingmethod f WHERE H.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID  ";

			if (passNumbers) {
				sqlStatement += "      AND H.NOTENUMBER in ( " + sqlWhere
						+ " ) ";
			} else {
				sqlStatement += "      AND H.Packingnote_Id in ( " + sqlWhere
						+ " ) ";
			}

			sqlStatement += "      AND H.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
					+ "       AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
					+ "       AND D.CUSTOMER_ID = C.CUSTOMER_ID "
					+ "       and l.packingnote_id = H.PACKINGNOTE_ID "
					+ "      and l.putuptype = ? "
					+ "      and l.product_id = p.product_id "
					+ "      and l.sizedefinition_id = s.sizedefinition_id "
					+ "      and l.finishingmethod_id = f.finishingmethod_id";

			stmt = con.prepareStatement(sqlStatement);
			// Indexes 1 to 3 feed the three description sub-selects for product, size definition
			// and finishing method, in the order they appear in the select list.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			// Only lines with put-up type 3 are selected, matching the value set on each line
			// below.
			stmt.setInt(4, 3);

			ArrayList al = new ArrayList();
			PackingNote pn = null;
			Customer c = null;
			PackingNoteLine pl = null;
			DistributionPoint dp = null;
			Department d = null;
			RouteControl rc = null;
			PlantDepartment pd = null;
			Product p = null;
			SizeDefinition s = null;
			FinishingMethod f = null;
			long pnID = -1;
			rs = stmt.executeQuery();
			while (rs.next()) {

				pnID = rs.getLong(1);
				pn = new PackingNote(pnID);
				pn.setNoteNumber(rs.getLong(2));
				pd = new PlantDepartment(rs.getLong(3));
				pd.setCode(rs.getString(4));
				pn.setPlantDepartment(pd);

				/* Load Distributionpoint */
				dp = new DistributionPoint(rs.getLong(5));
				dp.setDistributionPointNumber(rs.getLong(6));
				d = new Department(rs.getLong(7));
				d.setNumber(rs.getLong(8));
				c = new Customer(rs.getLong(9));
				c.setNumber(rs.getLong(10));
				c.setName(rs.getString(11));
				c.setPaymentMethod(rs.getInt(12));
				c.setVisitAddress(new Address(rs.getLong(13)));
				d.setCustomer(c);
				dp.setDepartment(d);
				pn.setDistributionPoint(dp);
				// Columns 28 to 30 are read out of select order because they come after the line
				// columns in the SELECT. Each row loads its route control separately, so a note
				// with several lines loads the same route control several times.
				long rcID = rs.getLong(28);
				rc = new RouteControl(rcID);
				genericLoad(rc);
				genericLoadInfo(rc.getRoute());
				pn.setRouteControl(rc);
				pn.setStopNumber(rs.getInt(29));
				pn.setDeliveryDate(rs.getDate(30));
				/* Load Packingnoteline */
				pl = new PackingNoteLine(rs.getLong(14));
				pl.setStandardAmount(rs.getInt(15));
				pl.setToBeDeliveredAmount(rs.getInt(16));
				p = new Product(rs.getLong(17));
				p.setCode(rs.getString(18));
				p.addDescription(new DescriptionObject('X', getSession()
						.getCurrentLanguage(), rs.getString(19)));
				p.setPackingAmount(rs.getShort(20));
				s = new SizeDefinition(rs.getLong(21));
				s.setCode(rs.getString(22));
				s.addDescription(new DescriptionObject('X',
						getSession().getCurrentLanguage(), rs.getString(23)));
				f = new FinishingMethod(rs.getLong(24));
				f.setCode(rs.getString(25));
				f.addDescription(new DescriptionObject('X', getSession()
						.getCurrentLanguage(), rs.getString(26)));
				pl.setPutUpType(3);
				// Column 27 is the product-size packing amount, stored here as the rent update
				// quantity; a NULL value reads as 0.
				pl.setUpdateRentQty(rs.getInt(27));
				pl.setProduct(p);
				pl.setSizeDefinition(s);
				pl.setFinishingMethod(f);
				pl.setPackingNote(pn);
				al.add(pl);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

}
