package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORebillSalesNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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

@Repository
public class PDInvoiceHeader extends PDGenericInvoiceHeader implements IOpenAmountARTransaction {

	/**
	 * Only invoices with document type 1 and invoice type 1 are returned. An empty list comes back
	 * when nothing matches, and also when an SQLException is handed to ExceptionHandlerServer and
	 * does not propagate.
	 */
	public List<InvoiceHeader> getGeneratedInvoicesForCustomer(long customerId, long routeControlId, long stopId, Date invoiceDate) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceHeader> invoiceList = new ArrayList<>();
		try {
			// @formatter:off
			String sqlString = "select " +
					   "IH.INVOICEHEADER_ID,\r\n" +
					   "       IH.INVOICENUMBER,\r\n" +
					   "       IH.SPLITUPCODE,\r\n" +
					   "       IH.INVOICEDATE,\r\n" +
					   "       IH.INVOICEFREQUENCY_ID,\r\n" +
					   "       IH.INVOICEBUSINESSUNIT_ID,\r\n" +
					   "       IH.ROUTECONTROL_ID,\r\n" +
					   "       IH.CREDITEDINVOICEHEADER_ID,\r\n" +
					   "       IH.PARENTINVOICEHEADER_ID,\r\n" +
					   "       IH.PAYTHISAMOUNT,\r\n" +
					   "       IH.DELTOCUSTOMER_LINK_ID,\r\n"+
					   "\t\t\t\tIH.DELTOCUSTOMERNUMBER\r\n" +
					   " from INVOICEHEADER IH\r\n" +
					   " where IH.ROUTECONTROL_ID = ?\r\n" +
					   "   and IH.DELTOCUSTOMER_LINK_ID = ?\r\n" +
					   "\t\tand IH.STOP_ID = ?\r\n" +
					   "   and IH.DOCUMENTTYPE = 1\r\n" +
					   "   and IH.INVOICETYPE = 1\r\n" +
					   "   and IH.INVOICEDATE = ?\r\n";
			// @formatter:on
			stmt = conn.prepareStatement(sqlString);
			// The parameter order must follow the placeholders in the SQL: route control, customer
			// link, stop, then invoice date. The customerId argument is matched against
			// DELTOCUSTOMER_LINK_ID.
			int idx = 1;
			stmt.setLong(idx++, routeControlId);
			stmt.setLong(idx++, customerId);
			stmt.setLong(idx++, stopId);
			stmt.setDate(idx, invoiceDate);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// idx is reset for each row because the getters walk the select list in order.
				// Adding or reordering a selected column requires the same change here.
				idx = 1;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setSplitUpCode(rs.getString(idx++));
				ih.setInvoiceDate(rs.getDate(idx++));
				ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
				ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));

				long idRouteControl = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells an absent route control
				// apart from an id of 0.
				ih.setRouteControl(rs.wasNull() ? null : new RouteControl(idRouteControl));

				long creditedInvoiceHeaderId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setCreditedInvoiceHeader(new InvoiceHeader(creditedInvoiceHeaderId));
					// PARENTINVOICEHEADER_ID is read only when CREDITEDINVOICEHEADER_ID is not
					// null, and it is stored on the credited header rather than on this one. The
					// else branch still advances idx so the columns after it stay aligned.
					ih.getCreditedInvoiceHeader().setParentInvoiceHeaderID(rs.getLong(idx++));
				} else {
					// skip the PARENTINVOICEHEADER_ID column
					idx++;
				}

				ih.setPayThisAmount(rs.getDouble(idx++));

				long idCustomer = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setCustomer(new Customer(idCustomer));
					// The customer number is read only when DELTOCUSTOMER_LINK_ID is not null.
					// This is the last column, so idx is not advanced here.
					ih.getCustomer().setNumber(rs.getLong(idx));
				}

				invoiceList.add(ih);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return invoiceList;
	}

	/**
	 * Reports whether any invoice of the route control has an extra-info row with TAXSTATUS 0. An
	 * invoice without an INVOICEHEADEREXTRAINFO row is not counted because of the inner join.
	 */
	public boolean hasNewUntaxedInvoices(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select count(1) " +
					  "  from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE " +
					  " where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID " +
					  "   and IH.ROUTECONTROL_ID = ? " +
					  "   and IHE.TAXSTATUS = 0";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();

			// A count query always yields one row, so this branch is only a guard.
			if (!rs.next())
				return false;

			return rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached only when the exception handler returns instead of throwing.
		return false;
	}

	/**
	 * Each of the three branches of the union filters on the same invoice header, so one id is
	 * bound three times. The first two branches take work orders whose SALESWEARERS is not 'Y',
	 * and the third takes those where it is 'Y'. The union also removes duplicate rows that appear
	 * in more than one branch.
	 */
	public List<DTORebillSalesNote> getInfoRebillSalesNote(long invoiceHeaderId) throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTORebillSalesNote> rebillSalesNoteList = new ArrayList<>();
		try
		{
			// @formatter:off
			String sqlString =
				"select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE10, RT.INVOICEHEADER_ID, RT.INVOICELINE_ID," +
				"       IL.ADJUSTMENTBILLEDQTY, IL.PRICE, GSH.GARMENTSALESHISTORY_ID, PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, PN.SALESNOTE_ID, " +
				"       GSH.WORKORDERLINEEMBLEM_ID, WO.SALESWEARERS" +
				"   from INVOICELINE IL" +
				"   join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID" +
				"   join ROUTETRANSACTION RT on IL.INVOICELINE_ID = RT.INVOICELINE_ID" +
				"   join GARMENTSALESHISTORY GSH" +
				"     on GSH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID" +
				"     and GSH.PRODUCT_LINK_ID = ILP.PRODUCT_LINK_ID" +
				"     and GSH.SIZEDEFINITION_LINK_ID = ILP.SIZEDEFINITION_LINK_ID" +
				"     and GSH.SALESPRICE = IL.PRICE" +
				"   join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID" +
				"   join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
				"   join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID" +
				"  where  RT.INVOICEHEADER_ID = ? " +
				"   and RT.ROUTETRANSACTIONTYPE_ID = 701 " +
				"   and RT.STRINGVALUE10 = 'Y' " +
				"   and IL.INVOICELINETYPE_ID = 5 " +
				"   and IL.ADJUSTMENTBILLEDQTY < 0 " +
				"   and WO.SALESWEARERS <> 'Y'" +
				" union " +
				"select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE10, RT.INVOICEHEADER_ID, RT.INVOICELINE_ID, " +
				"       IL.ADJUSTMENTBILLEDQTY, IL.PRICE, GSH.GARMENTSALESHISTORY_ID, PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, PN.SALESNOTE_ID, " +
				"       GSH.WORKORDERLINEEMBLEM_ID, WO.SALESWEARERS" +
				"   from GARMENTSALESHISTORY GSH" +
				"   join ROUTETRANSACTION RT on RT.INVOICEHEADER_ID = GSH.INVOICEHEADER_ID" +
				"   join INVOICELINE IL on IL.INVOICELINE_ID = RT.INVOICELINE_ID" +
				"   join INVOICELINEVARIOUS ILV on RT.INVOICELINE_ID = ILV.INVOICELINE_ID" +
				"   join WORKORDERLINEEMBLEM WOLE on WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID" +
				"   join PRODUCT P on GSH.PRODUCT_LINK_ID = P.PRODUCT_ID" +
				"   join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID" +
				"   join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
				"   join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID" +
				"  where RT.INVOICEHEADER_ID = ? " +
				"   and WOLE.PRODUCT_ID is null " +
				"   and P.TYPEOFMERCHANDISE = 2 " +
				"   and RT.ROUTETRANSACTIONTYPE_ID = 701 " +
				"   and RT.STRINGVALUE10 = 'Y' " +
				"   and IL.INVOICELINETYPE_ID = 5 " +
				"   and IL.ADJUSTMENTBILLEDQTY < 0 " +
				"   and WO.SALESWEARERS <> 'Y'" +
				" union " +
				"select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE10, RT.INVOICEHEADER_ID, RT.INVOICELINE_ID, " +
				"       IL.ADJUSTMENTBILLEDQTY, IL.PRICE, GSH.GARMENTSALESHISTORY_ID, " +
				"       PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, PN.SALESNOTE_ID, " +
				"       GSH.WORKORDERLINEEMBLEM_ID, WO.SALESWEARERS" +
				"   from GARMENTSALESHISTORY GSH" +
				"   join ROUTETRANSACTION RT on RT.INVOICELINE_ID = GSH.INVOICELINE_ID and RT.INVOICEHEADER_ID = GSH.INVOICEHEADER_ID" +
				"   join INVOICELINE IL on IL.INVOICELINE_ID = GSH.INVOICELINE_ID" +
				"   join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = GSH.PACKINGNOTELINE_ID" +
				"   join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
				"   join WORKORDER WO on WO.WORKORDER_ID = PN.SALESNOTE_ID" +
				"  where RT.INVOICEHEADER_ID = ? " +
				"   and RT.ROUTETRANSACTIONTYPE_ID = 701 " +
				"   and RT.STRINGVALUE10 = 'Y' " +
				"   and IL.INVOICELINETYPE_ID = 5 " +
				"   and IL.ADJUSTMENTBILLEDQTY < 0 " +
				"   and WO.SALESWEARERS = 'Y' ";
			// @formatter:on
			stmt = conn.prepareStatement(sqlString);
			// Each parameter here fills the matching placeholder in the first, second and third
			// branches of the union.
			stmt.setLong(1, invoiceHeaderId);
			stmt.setLong(2, invoiceHeaderId);
			stmt.setLong(3, invoiceHeaderId);

			rs = stmt.executeQuery();

			while(rs.next())
			{
				int idx = 1;

				DTORebillSalesNote infoRebill = new DTORebillSalesNote();
				infoRebill.setRouteTransactionId(rs.getLong(idx++));
				// A row counts as a full credit only when NUMBERVALUE10 equals 707. Any other
				// value, including a NULL read as 0, gives false.
				infoRebill.setFullCredit((long) 707 == rs.getLong(idx++));
				infoRebill.setInvoiceHeaderId(rs.getLong(idx++));
				infoRebill.setInvoiceLineId(rs.getLong(idx++));
				infoRebill.setAdjustmentBilledQty(rs.getLong(idx++));
				infoRebill.setPrice(rs.getDouble(idx++));
				infoRebill.setGarmentSalesHistoryId(rs.getLong(idx++));
				infoRebill.setPackingNoteLineId(rs.getLong(idx++));
				infoRebill.setPackingNoteId(rs.getLong(idx++));
				infoRebill.setWorkOrderId(rs.getLong(idx++));
				infoRebill.setWorkOrderLineEmblemId(rs.getLong(idx++));
				// A NULL SALESWEARERS gives false here, because "Y".equals is null-tolerant.
				infoRebill.setSalesWearer("Y".equals(rs.getString(idx)));
				rebillSalesNoteList.add(infoRebill);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return rebillSalesNoteList;
	}

	/**
	 * Adds to BILLEDQTY on no-charge lines with reason type 3 the quantities from route
	 * transactions on the matching type-9 invoice lines. AMOUNT is recomputed from the new
	 * quantity times PRICE. A route transaction with NUMBERVALUE1 other than 0 contributes that
	 * value; otherwise it contributes DOUBLEVALUE1 / PRICE rounded. For example, 25.0 at a price
	 * of 10 adds 3. The nvl makes a line without transactions add 0 rather than becoming NULL.
	 */
	public void updateAdjustmentsToLostRevenueTrackingValues(long invoiceHeaderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// @formatter:off
			String sqlStatement = " merge into NOTCHARGEDINVOICELINE NCIL_UPDATE" +
					  "                   using (select NCIL.NOTCHARGEDINVOICELINE_ID," +
					  "                                 nvl((select sum(case when rt.NUMBERVALUE1 <> 0 then rt.NUMBERVALUE1 else round(rt.DOUBLEVALUE1 / IL.PRICE) end)" +
					  "                                        from ROUTETRANSACTION rt" +
					  "                                        where rt.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and RT.INVOICELINE_ID = IL.INVOICELINE_ID),0) as NEW_BILLEDQTY" +
					  "                            from NOTCHARGEDINVOICELINE NCIL" +
					  "                            join INVOICEHEADER IH on IH.INVOICEHEADER_ID = NCIL.INVOICEHEADER_ID" +
					  "                            join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and IL.INVOICELINETYPE_ID = NCIL.INVOICELINETYPE_ID and IL.INVOICELINESUBTYPE = NCIL.INVOICELINESUBTYPE" +
					  "                            join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID and ILP.WEAREREMPLOYMENT_LINK_ID = NCIL.WEAREREMPLOYMENT_LINK_ID" +
					  "                             and ILP.PRODUCT_LINK_ID = NCIL.PRODUCT_LINK_ID and ILP.SIZEDEFINITION_LINK_ID = NCIL.SIZEDEFINITION_LINK_ID and ILP.FINISHINGMETHOD_ID = NCIL.FINISHINGMETHOD_ID" +
					  "                           where NCIL.NOCHARGEREASONTYPE = 3" +
					  "                             and IL.INVOICELINETYPE_ID = 9" +
					  "                             and IH.INVOICEHEADER_ID = ?) NCIL_CURSOR" +
					  "                      on (NCIL_CURSOR.NOTCHARGEDINVOICELINE_ID = NCIL_UPDATE.NOTCHARGEDINVOICELINE_ID)" +
					  "                   when matched then update" +
					  "                     set BILLEDQTY = (BILLEDQTY + NCIL_CURSOR.NEW_BILLEDQTY)," +
					  "                         AMOUNT = (BILLEDQTY + NCIL_CURSOR.NEW_BILLEDQTY) * PRICE," +
					  "                         SYSTEMUSER_ID = ?," +
					  "                         TIMESTAMP = ?";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, invoiceHeaderID);
			stmt.setLong(idx++, getSysUserID());
			// The binding order follows the placeholders: the header id inside the using subquery
			// first, then the user id and timestamp in the update.
			stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));

			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns true when at least one line matches the rule in
	 * getSqlCheckRelevantNonCreditedLinesInInvoice. The fetch-first clause stops the query at the
	 * first hit, because only existence matters.
	 */
	public boolean existNonCreditedInvoiceLine(long invoiceHeaderId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean lineFound = false;
		try {
			// Passing "?" makes the shared SQL builder emit a bind placeholder instead of a column
			// name.
			String invoiceHeaderIdPlaceholder = "?";
			// @formatter:off
			String sqlString = getSqlCheckRelevantNonCreditedLinesInInvoice(invoiceHeaderIdPlaceholder) +
					" fetch first 1 row only";
			// @formatter:on
			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, invoiceHeaderId);

			rs = stmt.executeQuery();
			lineFound = rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lineFound;
	}

	/**
	 * ihIdFieldName is concatenated into the SQL, so it must be a placeholder or a column
	 * reference, never a value. A line qualifies when its LINENUMBER is below 8000 and it has no
	 * credit line. It must also have a nonzero ADJUSTEDAMOUNT when an adjustment reason is set, or
	 * a nonzero AMOUNT when none is set.
	 */
	private static String getSqlCheckRelevantNonCreditedLinesInInvoice(String ihIdFieldName) {
		// @formatter:off
		return
			"select 1 " +
			" from INVOICELINE IL" +
			" where IL.INVOICEHEADER_ID = " + ihIdFieldName +
			"   and IL.LINENUMBER < 8000" +
			"   and (IL.ADJUSTMENTREASON_ID is not null and IL.ADJUSTEDAMOUNT <> 0 or " +
			"      IL.ADJUSTMENTREASON_ID is null and IL.AMOUNT <> 0)" +
			"   and IL.CREDITINVOICELINE_ID is null";
		// @formatter:on
	}

}
