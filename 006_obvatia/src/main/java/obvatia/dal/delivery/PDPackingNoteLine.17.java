package obvatia.dal.delivery;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.pa.PAPackingNoteLineDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

	private DeliveryService deliveryService;

	private PDSizeDefinition pdSizeDefinition;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void updatePackingNoteLineForScannedUniqueBundle(final long packingNoteLineID, final int deliveredQty,
			final int bundleNo) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			// Both counters are added to and not overwritten, so repeated scans of the same line
			// build up their totals.
			final String sqlStatement = "update PACKINGNOTELINE PNL " + " set PNL.DELIVEREDAMOUNT = PNL.DELIVEREDAMOUNT + ?, "
					+ "     PNL.SCANNEDQTY      = PNL.SCANNEDQTY  + ?, " + "     PNL.TIMESTAMP       = ?, "
					+ "    PNL.SYSTEMUSER_ID   = ? " + " WHERE PNL.PACKINGNOTELINE_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The delivered quantity is added to DELIVEREDAMOUNT and bundleNo to SCANNEDQTY; the
			// bind order follows the set clause.
			stmt.setInt(index++, deliveredQty);

			stmt.setInt(index++, bundleNo);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, packingNoteLineID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}

	}

	public void updateQtyOnCustomerPackingNoteLine(final long childPackingNoteID, final long productID,
			final long sizeDefintionID, final long finishingMethodID, final int deliveredQty, final int bundleNo)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// Updates the line on the bulk packing note that the given child note points to,
		// restricted to bulk note lines whose own note has origin 16, matching product, size and
		// finishing method.
		final String sqlStatement = "update PACKINGNOTELINE PNL\n" + "   set PNL.DELIVEREDAMOUNT = PNL.DELIVEREDAMOUNT + ?,\n"
				+ "       PNL.SCANNEDQTY      = PNL.SCANNEDQTY + ?,\n" + "       PNL.TIMESTAMP       = ?,\n"
				+ "       PNL.SYSTEMUSER_ID   = ?\n" + "  where PNL.PACKINGNOTE_ID =\n"
				+ "       (select PNCHILD.BULKPACKINGNOTE_ID\n" + "          from PACKINGNOTE PNCHILD\n"
				+ "         where PNCHILD.PACKINGNOTE_ID = ?)\n" + "   and exists (select 1\n" + "          from PACKINGNOTE PNCUSTOMER\n"
				+ "         where PNCUSTOMER.ORIGIN = ?\n" + "           and PNCUSTOMER.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID)\n"
				+ "        and PNL.PRODUCT_ID = ?\n" + "        and PNL.SIZEDEFINITION_ID = ?\n"
				+ "        and PNL.FINISHINGMETHOD_ID = ?\n";
		try {
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, deliveredQty);
			stmt.setInt(index++, bundleNo);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, childPackingNoteID);
			// Binds the origin placed inside the exists subquery; it must stay sixth to match the
			// placeholder order.
			stmt.setInt(index++, 16); // origin of the customer packing note
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefintionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public int getTotalDelivered(final long dipID, final long productID, final long sizeDefintionID,
			final long finishingMethodID, final Date startDate, final Date endDate, final long statusID)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int totalDelivered = 0;
		final Connection conn = Transaction.getConnection();

		try {
			// Chargeable delivered quantity: delivered minus every no-charge component. Example:
			// delivered 10, no charge first issue 2, free clean change 1 gives 7. The two pool
			// columns are wrapped in nvl because they may be null; a null in any other column
			// makes that line drop out of the sum.
			final String sqlStatement = "select sum(PNL.DELIVEREDAMOUNT - PNL.NOCHARGEACTIVESEASON - PNL.NOCHARGEFIRSTISSUE - PNL.NOCHARGEFIRSTISSUECOG - "
					+ "         nvl(PNL.NOCHARGEGDDELIVERYFORPOOL, 0) - nvl(PNL.NOCHARGEGDDELIVERYFORPOOLCOG, 0) - PNL.NOCHARGEPREVREJECTED - "
					+ "          PNL.NOCHARGEPREVSHORTAGE - PNL.QTYFREECLEANCHANGE) " + "from PACKINGNOTE PN, PACKINGNOTELINE PNL " 
					+ " where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID" 
					+ "   and PNL.PRODUCT_ID = ?"
					+ "   and PNL.SIZEDEFINITION_ID = ?" 
					+ "   and PNL.FINISHINGMETHOD_ID = ?" 
					+ (startDate != null ? "   and PN.DELIVERYDATE >= ?" : "") 
					+ "   and PN.DELIVERYDATE <= ?" 
					+ "   and PN.STATUS_ID = ?"
					+ "   and PN.ORIGIN not in (5, 6, 11, 12, 13)"
					+ "   and PN.DISTRIBUTIONPOINT_ID =? and nvl(PNL.FREEOFCHARGEREASON_ID, 0) = 0";

			stmt = conn.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefintionID);
			stmt.setLong(idx++, finishingMethodID);
			if (startDate != null)
				stmt.setDate(idx++, startDate);
			stmt.setDate(idx++, endDate);
			stmt.setLong(idx++, statusID);
			stmt.setLong(idx++, dipID);

			rs = stmt.executeQuery();
			// When no line matches, sum returns null and getInt reads it as 0.
			if (rs.next()) {
				totalDelivered = rs.getInt(1);
			}
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return totalDelivered;
	}

	public List<PAPackingNoteLineDTO> getPackingNoteLinesForPASA(final long packingNoteID, final long customerID,
			final String pnStatus) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PAPackingNoteLineDTO> lines = new ArrayList<PAPackingNoteLineDTO>();
		int minMaxQtyToDeliverSetting = 0;

		try {
			minMaxQtyToDeliverSetting = systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER");

		} catch (Exception ex) {
			// A failing settings lookup is logged only and treated as 0, which turns off min/max
			// quantities instead of failing the whole line list.
			minMaxQtyToDeliverSetting = 0;

			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		try {

			final String sqlStatement = getPackingNoteLinesForPASASqlStatement();

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentPlantID());
			stmt.setLong(3, packingNoteID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				PAPackingNoteLineDTO line = new PAPackingNoteLineDTO(rs.getLong(index++));
				line.setProductId(rs.getLong(index++));
				line.setProductCode(rs.getString(index++));
				// Exactly one of the two description columns is consumed: when the
				// session-language text is non-empty the plant-language column is skipped with
				// index++, otherwise it is read, so the following columns stay aligned.
				String description = rs.getString(index++); // session language desc
				if (description != null && description.length() > 0) {
					line.setProductDescription(description);
					index++;
				} else {
					line.setProductDescription(rs.getString(index++)); // plant language desc
				}
				int minQtyToDeliver = rs.getInt(index++);
				int maxQtyToDeliver = rs.getInt(index++);
				line.setPackingSequence(rs.getInt(index++));
				// Delivered quantity is only taken from the row for status "20"; for any other
				// status it is reported as 0, but the column is still skipped to keep the
				// positional index in step.
				if (pnStatus.equals("20")) {
					line.setDeliveredQty(rs.getInt(index++));
				} else {
					line.setDeliveredQty(0);
					index++;
				}
				line.setToBeDeliveredQty(rs.getInt(index++));
				line.setBundleQty(rs.getInt(index++));
				line.setSizeDefinitionID(rs.getLong(index++));
				line.setFinishingMethodID(rs.getLong(index++));
				line.setAuxiliaryStatus(rs.getInt(index)); // ++ if more fields added

				// The customer product list is looked up per line, so the number of lookups grows
				// with the number of lines on the packing note.
				final ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
						Date.valueOf(LocalDate.now()), customerID, line.getProductId(), line.getSizeDefinitionID(),
						line.getFinishingMethodID(), -1, false, true);

				fillMinMaxQtyToDeliverForPNL(plpc, minMaxQtyToDeliverSetting, line, minQtyToDeliver, maxQtyToDeliver);

				line.setCodeUniquely(plpc != null && plpc.isCodeUniquely());
				lines.add(line);
			}

		} catch (SQLException e) {

			ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(rs, stmt);

		}

		return lines;
	}

	private String getPackingNoteLinesForPASASqlStatement() {
		// The session-language description is selected before the plant-language one;
		// getPackingNoteLinesForPASA reads these columns by position, so the select list order
		// must match that reading order.
		String sqlStatement = "select PNL.PACKINGNOTELINE_ID,\n" + "       P.PRODUCT_ID,\n" + "       P.CODE,\n"
                + "       (select PD.DESCRIPTION\n          from PRODUCT_DESC PD\n"
                + "         where PD.PRODUCT_ID = PNL.PRODUCT_ID\n"
                + "           and PD.LANGUAGE_ID = ?),\n"
                + "       (select PD.DESCRIPTION\n"
                + "          from PRODUCT_DESC PD\n"
                + "         where PD.PRODUCT_ID = PNL.PRODUCT_ID\n"
				+ "           and PD.LANGUAGE_ID =\n"
                + "               (select P.LANGUAGE_ID from PLANT P where P.PLANT_ID = ?)),\n"
				+ "       P.MINQTYTODELIVER,\n" + "       P.MAXQTYTODELIVER,\n"
				+ "       PNL.PACKINGSEQUENCE,\n" + "       PNL.DELIVEREDAMOUNT,\n"
				+ "       PNL.TOBEDELIVEREDAMOUNT,\n" + "       PNL.BUNDLEQTY,\n"
				+ "       PNL.SIZEDEFINITION_ID,\n" + "       PNL.FINISHINGMETHOD_ID,\n"
				+ "       PNL.AUXILIARYSTATUS\n" + "  from PACKINGNOTELINE PNL, PRODUCT P\n"
				+ " where PNL.PACKINGNOTE_ID = ?\n" + "   and PNL.PRODUCT_ID = P.PRODUCT_ID\n"
				+ " order by PNL.PACKINGSEQUENCE, P.CODE\n";
		return sqlStatement;
	}

	private void fillMinMaxQtyToDeliverForPNL(final ProductListPerCustomer plpc, 
											  final int minMaxQtyToDeliverSetting,
											  final PAPackingNoteLineDTO line,
											  final int minQtyToDeliver, 
											  final int maxQtyToDeliver) {
		// Only setting values 1 and 2 enable min/max quantities, and a missing customer product
		// list entry disables them too; in both cases min and max are set to 0.
		if (minMaxQtyToDeliverSetting != 1 && minMaxQtyToDeliverSetting != 2 || plpc == null) {
			line.setMinQtyToDeliver(0);
			line.setMaxQtyToDeliver(0);

		} else {
			// A positive customer-specific value wins over the product value; when neither is
			// positive the DTO field is left untouched. Example: customer min 0, product min 5
			// gives 5; customer min 3 gives 3.
			if (plpc.getMinQtyToDeliver() > 0) {
				line.setMinQtyToDeliver(plpc.getMinQtyToDeliver());
			} else if (minQtyToDeliver > 0) {
				line.setMinQtyToDeliver(minQtyToDeliver);
			}

			if (plpc.getMaxQtyToDeliver() > 0) {
				line.setMaxQtyToDeliver(plpc.getMaxQtyToDeliver());
			} else if (maxQtyToDeliver > 0) {
				line.setMaxQtyToDeliver(maxQtyToDeliver);
			}
		}
	}

	public boolean isPNLForCog(final long packingNoteLineID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement = " select 1 " + " from PACKINGNOTELINE PNL " + " where PNL.PACKINGNOTELINE_ID = ? "
					+ " and PNL.DELIVEREDCOGQTY > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteLineID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public boolean existOutstandingLines(final long packingNoteID) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			// True as soon as one line still has a to-be-delivered amount above its delivered
			// amount; over-delivered lines do not count as outstanding.
			final String sqlStatement = " select 1 from PACKINGNOTELINE PNL " + " where PNL.PACKINGNOTE_ID = ? "
					+ " and (PNL.TOBEDELIVEREDAMOUNT - PNL.DELIVEREDAMOUNT > 0) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);

		}
		return false;
	}

	public List<Integer> changePNLFinishingMethod(final long distributionPointID, final long productID, final long sizeID,
			final long sourceFinMethID, final long destinationFinMethID) throws ServerArchipelException {

		final Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		int countUpdated = 0, countNotUpdated = 0;
		ResultSet rs = null;
		List<Integer> result = null;

		// The shared from/where clause serves both the update subquery and the count query below,
		// so both must bind the same parameters in the same order.
		String sqlSelectStatement = " from PACKINGNOTE PN, PACKINGNOTELINE PNL1\n"
				+ "     where PN.PACKINGNOTE_ID = PNL1.PACKINGNOTE_ID\n"
				+ "       and PN.DISTRIBUTIONPOINT_ID = ?\n" + "       and PN.STATUS_ID != ?\n"
				+ "       and PNL1.INVOICEHEADER_ID is null\n" + "       and PNL1.PRODUCT_ID = ?\n"
				+ (sizeID > 0 ? "           and PNL1.SIZEDEFINITION_ID = ?\n" : "")
				+ "       and PNL1.FINISHINGMETHOD_ID = ?";

		String sqlStatement = "update PACKINGNOTELINE PNL\n"
				+ "   set PNL.FINISHINGMETHOD_ID = ?, PNL.SYSTEMUSER_ID = ?, "
				+ "PNL.TIMESTAMP = ?\n"
                + " where PNL.PACKINGNOTELINE_ID in\n"
				+ "       (select PNL1.PACKINGNOTELINE_ID\n" + sqlSelectStatement + ")\n" + "   and not exists\n"
				+ " (select 1 from PACKINGNOTELINE PNL2\n" + "         where PNL2.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n"
				+ "           and PNL2.PRODUCT_ID = PNL.PRODUCT_ID\n"
				+ "           and PNL2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n"
				+ "           and PNL2.FINISHINGMETHOD_ID = ?)\n";

		try {
			// Lines on notes with status "40" are excluded from both the update and the count.
			long statusCancelledID = deliveryService.getStatus("PN", "40").getID();
			stmt = conn.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, destinationFinMethID);
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(i++, distributionPointID);
			stmt.setLong(i++, statusCancelledID);
			stmt.setLong(i++, productID);
			if (sizeID > 0)
				stmt.setLong(i++, sizeID);
			stmt.setLong(i++, sourceFinMethID);
			stmt.setLong(i++, destinationFinMethID);

			// The update must run before the count, so the count only holds lines left on the
			// source method because a destination line already existed.
			countUpdated = stmt.executeUpdate();

			// Closed here because stmt is reassigned below and the finally block closes only the
			// last statement.
			stmt.close();

			// lines that still have the source finishing method
			stmt = conn.prepareStatement("select count(1)\n" + sqlSelectStatement);
			i = 1;
			stmt.setLong(i++, distributionPointID);
			stmt.setLong(i++, statusCancelledID);
			stmt.setLong(i++, productID);
			if (sizeID > 0)
				stmt.setLong(i++, sizeID);
			stmt.setLong(i++, sourceFinMethID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				countNotUpdated = rs.getInt(1);
			}

			// Result order is fixed: index 0 holds updated lines, index 1 holds lines not updated.
			// It stays null when an exception is handled before this point.
			result = new ArrayList<>(2);
			result.add(countUpdated);
			result.add(countNotUpdated);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public void removeInvoiceHeaderForDeliveredLines(final long invoiceHeaderId, 
			  ArrayList<Integer> invoiceLineTypes) throws ServerArchipelException {
		
		final Connection con = Transaction.getConnection();
		PreparedStatement stmtUpdate = null;

		try {

			final Date currentDate = Date.valueOf(LocalDate.now());
			
			String sqlUpdate = "update PACKINGNOTELINE P " +
"  set P.INVOICEHEADER_ID = null, P.SYSTEMUSER_ID = ?, P.TIMESTAMP = ? " +
" where P.PACKINGNOTELINE_ID in " +
"      (select PNL.PACKINGNOTELINE_ID " +
"         from INVOICEHEADER      IH, " +
"              INVOICELINEPRODUCT ILP, " +
"              INVOICELINE        IL, " +
"              PACKINGNOTE        PN, " +
"              PACKINGNOTELINE    PNL, " +
"              INVOICELINETYPE    ILT " +
"        where IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID " +
"          and IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " +
"          and IL.INVOICELINE_ID = ILP.INVOICELINE_ID " +
"          and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
"          and PNL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID " +
"          and PNL.PRODUCT_ID = ILP.PRODUCT_LINK_ID " + 
"           and (PNL.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID or\r\n" + 
"               ILP.SIZEDEFINITION_LINK_ID = ?)\r\n"+" "+
"          and PNL.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID " +
"           and IH.INVOICEHEADER_ID = ? " +
"           and ILT.TYPE in ( "+PersistenceDelegate.getParams(invoiceLineTypes.size())+" )\n"+ 
"           and IL.BILLEDQTY = 0 " +
"          and ILP.DELIVEREDQTY > 0)";
			int idx = 1;
			stmtUpdate = con.prepareStatement(sqlUpdate);

			stmtUpdate.setLong(idx++, getSysUserID());
			// The timestamp column here is set from the current date, without a time part, unlike
			// the other updates in this class.
			stmtUpdate.setDate(idx++, currentDate);
			stmtUpdate.setLong(idx++, pdSizeDefinition.getSizeStarID()); // star without size
			stmtUpdate.setLong(idx++, invoiceHeaderId);
			for (int k = 0; k < invoiceLineTypes.size(); k++)
				stmtUpdate.setInt(idx++, (int)invoiceLineTypes.get(k));
			stmtUpdate.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			try {

				if (stmtUpdate != null) {
					stmtUpdate.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

}
