package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOVertexTaxRecalculationOnWebX;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;

import java.sql.Connection;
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
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {

	public InvoiceLine getInvoiceLineAndRouteTransaction(long invoiceHeaderId, int invoiceLineType, String code) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceLine invoiceLine = null;
		StringBuilder sqlStatement;
		try {
			// The left join keeps invoice lines that have no route transaction; in that case the
			// transaction id column is null.
			sqlStatement = new StringBuilder("select IL.INVOICELINE_ID, IL.AMOUNT, RT.ROUTETRANSACTION_ID, RT.DOUBLEVALUE1  \n")
					.append("  from INVOICELINE IL left outer join ROUTETRANSACTION RT on RT.INVOICELINE_ID = IL.INVOICELINE_ID \n")
					.append(" where IL.INVOICEHEADER_ID = ? \n")
					.append("   and IL.INVOICELINETYPE_ID = ? \n")
					.append("   and IL.CODE = ? ");
			stmt = con.prepareStatement(sqlStatement.toString());

			int idx = 1;
			stmt.setLong(idx++, invoiceHeaderId);
			stmt.setLong(idx++, invoiceLineType);
			stmt.setString(idx++, code);
			rs = stmt.executeQuery();
			// Only the first matching row is used; if more than one transaction points to the
			// line, which one is returned depends on the database order.
			if (rs.next()) {
				idx = 1;
				invoiceLine = new InvoiceLineVarious(rs.getLong(idx++));
				invoiceLine.setAmount(rs.getDouble(idx++));
				long routeTransactionID = rs.getLong(idx++);
				// A dummy id of -1 tells the caller that no route transaction exists for the line
				// yet; the adjustment amount is then left unset.
				if (rs.wasNull()) {
					invoiceLine.setTemporarDummyID(-1);
				} else {
					invoiceLine.setTemporarDummyID(routeTransactionID);
					invoiceLine.setAdjustmentPDAAmount(rs.getDouble(idx));
				}
			}
		} catch (final Exception e) {
		    ExceptionHandlerServer.handle(e) ;
		    return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return invoiceLine;
	}

    public double[] getSumOfAdjustmentsForTaxRecalc(long invoiceHeaderId, long invoicelineId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Order in the array is quantity, amount, delivered quantity. All three stay 0 when no
        // approved or pending adjustment exists or when the query fails.
        double[] adjQtyAmtDelqty = new double[]{0d, 0d, 0d};
		StringBuilder sqlStatement;
		try {
            sqlStatement = new StringBuilder("select RT.INVOICELINE_ID, \r\n")
                    .append("       sum(RT.NUMBERVALUE1) ADJQTY, \r\n")
                    .append("       sum(RT.DOUBLEVALUE1) ADJVALUE, \r\n")
                    .append("       sum(RT.NUMBERVALUE2) ADJDELQTY \r\n")
                    .append("  from ROUTETRANSACTION RT \r\n")
                    .append(" where RT.ROUTETRANSACTIONTYPE_ID in ( 701, 702, 703, 704, 705, 706)    and RT.INVOICEHEADER_ID = ? \r\n")
                    .append("   and RT.INVOICELINE_ID = ? \r\n")
                    .append("   and RT.APPROVALSTATUS in ( 1, 0)    group by  RT.INVOICELINE_ID");
            stmt = con.prepareStatement(sqlStatement.toString());
            int idx = 1;
            stmt.setLong(idx++, invoiceHeaderId);
            stmt.setLong(idx, invoicelineId);
            rs = stmt.executeQuery();
            // the first column is the invoice line id, the sums follow it
            idx = 2;
            if (rs.next()) {
                adjQtyAmtDelqty[0] = rs.getDouble(idx++);
                adjQtyAmtDelqty[1] = rs.getDouble(idx++);
                adjQtyAmtDelqty[2] = rs.getDouble(idx);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e) ;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return adjQtyAmtDelqty;
    }

	public List<RouteTransaction> getRouteTransactionForTaxRecalc(long invoiceHeaderId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteTransaction> lstRt = new ArrayList<>();
		StringBuilder sqlStatement;
		try {
			sqlStatement = new StringBuilder(" select RT.ROUTETRANSACTION_ID, IL.INVOICELINE_ID, \r\n")
					.append("        IL.INVOICELINETYPE_ID, \r\n")
					.append("         RT.ROUTETRANSACTIONTYPE_ID,\r\n")
					.append("        RT.INVOICEHEADER_ID, \r\n")
					.append("        RT.REASONCODE_ID \r\n")
					.append(",        RT.DOUBLEVALUE1 \r\n")
					.append("   from ROUTETRANSACTION RT\r\n")
					.append("   left outer join INVOICELINE IL\r\n")
					.append("     on IL.INVOICELINE_ID = RT.INVOICELINE_ID\r\n")
					.append("  where RT.INVOICEHEADER_ID = ? \r\n")
					.append("    and RT.ROUTETRANSACTIONTYPE_ID in (701, 702 )");

			stmt = con.prepareStatement(sqlStatement.toString());
			int idx = 1;
			stmt.setLong(idx, invoiceHeaderId);
			rs = stmt.executeQuery();
			while(rs.next()) {
				idx = 1; // idx reset
				RouteTransaction rt = new RouteTransaction(rs.getLong(idx++));

				// The invoice line id can be null through the outer join; the type column is then
				// skipped too, so the later columns keep their positions.
				long ilId = rs.getLong(idx++);
				if(!rs.wasNull()) {
					InvoiceLineVarious ilv = new InvoiceLineVarious(ilId);
					ilv.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
					rt.setInvoiceLine(ilv);
				} else {
					// The index must still move past INVOICELINETYPE_ID, or every later value
					// would be read from the wrong column.
					idx++; // don't set Invoice Line
				}

				rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
				
				// It is possible that some route transactions have no invoice on them
				long ihId = rs.getLong(idx++);
				if(!rs.wasNull()) {
					rt.setInvoiceHeader(new InvoiceHeader(ihId));
				}
				
				long reasonCodeId = rs.getLong(idx++);
				if(!rs.wasNull()) {
					rt.setReasonCode(new ReasonCode(reasonCodeId));
				}
				rt.setDoubleValue1(rs.getDouble(idx));
				lstRt.add(rt);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e) ;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lstRt;
	}


	public long getRouteTransactionId(long deviceTransactionID, long invoiceHeaderID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 is returned when no matching transaction exists or when the query fails.
		long result = -1l;

		try {
			// The row is matched to the device transaction through the shared NUMBERVALUE9 on the
			// same invoice header; if several match, only the first row found is used.
			String sqlStatement = "select R.ROUTETRANSACTION_ID " +
					"  from ROUTETRANSACTION R " +
					" where R.INVOICEHEADER_ID = ? " +
					"  and R.ROUTETRANSACTIONTYPE_ID between 701      and 706" +
					"   and exists (select 1 " +
					"          from ROUTETRANSACTION RT " +
					"         where RT.DEVICETRANSACTION_ID = ? " +
					"           and RT.INVOICEHEADER_ID = ? " +
					"           and R.NUMBERVALUE9 = RT.NUMBERVALUE9)";

			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, deviceTransactionID);
			stmt.setLong(index, invoiceHeaderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (final Exception e) {
		    ExceptionHandlerServer.handle(e) ;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	public void updateRouteTransactionStringValue10(List<Long> routeTransactionRebillIDList) throws ServerArchipelException {
		// Nothing is done for a null or empty list, so the IN condition is never built empty.
		if (ABSCollectionsUtils.isEmpty(routeTransactionRebillIDList)) {
			return;
		}
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement;
		// All updated rows get the same timestamp.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			sqlStatement = " update ROUTETRANSACTION RT "
					+ " \t set RT.STRINGVALUE10"
					+ "\t      = ?, "
					+ " \t\t\t RT.SYSTEMUSER_ID       = ?, "
					+ " \t\t\t RT.TIMESTAMP           = ? "
					+ "  where "
					+ prepareConditionsForSqlInSplitted("RT.ROUTETRANSACTION_ID", routeTransactionRebillIDList, routeTransactionRebillIDList.size());

			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, "N");
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
		    ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void deleteAndRecreateRouteTransactionsForAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysuserID = getSession().getSysUserProfile().getID();
		Timestamp currentDateTime = Timestamp.valueOf(LocalDateTime.now());
		long invoiceHeaderID = routeTransaction.getInvoiceHeader().getID();
		long routeControlID = routeTransaction.getRouteControl().getID();
		long stopID = routeTransaction.getStop().getID();
		boolean isRebill = routeTransaction.isRebill();
		ResultSet rs = null;
		String sqlStatement;
		try {
			// Old adjustments of types 701 to 707 for this header, route and stop are removed
			// before the reversals are written, so a repeated call leaves one set of reversals
			// rather than stacking them.
			sqlStatement = "delete from ROUTETRANSACTION RT \r\n"
					+ " where RT.INVOICEHEADER_ID = ?\r\n"
					+ "   and RT.ROUTECONTROL_ID = ?\r\n"
					+ "   and RT.STOP_ID = ?   and RT.ROUTETRANSACTIONTYPE_ID between 701   and 707";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, stopID);
			stmt.executeUpdate();

			// The delete statement is closed here because the variable is reused for the select;
			// the finally block only closes the last statement.
			DbUtils.close(stmt);

			// Quantity and amount are read negated, so each new 701 transaction cancels the full
			// billed value of its line. Only lines with a positive amount and EXTEND = 'Y' are
			// reversed.
			sqlStatement = " select IL.INVOICELINE_ID, -IL.BILLEDQTY, -IL.AMOUNT, ILT.REBILLADJUSTMENT "
					+ "   from INVOICEHEADER IH\r\n"
					+ "    join INVOICELINE IL\r\n"
					+ "      on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n"
					+ "    join INVOICELINETYPE ILT\r\n"
					+ "      on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
					+ "  where IH.INVOICEHEADER_ID = ? and IL.AMOUNT > 0 and IL.EXTEND = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);

			rs = stmt.executeQuery();
			RouteTransaction rt = null;
			while (rs.next()) {
				int idx = 1;
				rt = new RouteTransaction();
				rt.setReasonCode(routeTransaction.getReasonCode());
				rt.setRouteControl(routeTransaction.getRouteControl());
				rt.setStop(routeTransaction.getStop());
				rt.setRouteTransactionType(new RouteTransactionType(701L));
				rt.setApprovalStatus(1);
				rt.setCreationSystemUserID(sysuserID);
				rt.setApprovedBySystemUserID(sysuserID);
				rt.setApprovalTimestamp(LocalDateTime.now());
				rt.setSystemUserID(sysuserID);
				rt.setTimestamp(currentDateTime);
				rt.setInvoiceHeader(routeTransaction.getInvoiceHeader());
				// NUMBERVALUE10 = 707 marks rows made by this method; the full credit delete
				// removes exactly these rows by that value.
				rt.setNumberValue10(707L);
				rt.setInvoiceLine(new InvoiceLineProduct(rs.getLong(idx++)));
				rt.setNumberValue1(rs.getLong(idx++));
				rt.setDoubleValue1(rs.getDouble(idx++));
				// The rebill flag is set only when the transaction is a rebill and the line type
				// allows rebill adjustment; every other case stores "N".
				rt.setStringValue10(isRebill && "Y".equalsIgnoreCase(rs.getString(idx))? "Y" : "N");
				create(rt);
			}
		} catch (SQLException sqle) {
		    ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public void deleteRouteTransactionsForFullCreditOnWebX(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long invoiceHeaderID = invoiceHeaderDto.getID();
		long routeControlID = invoiceHeaderDto.getRouteControlID();
		long stopID = invoiceHeaderDto.getStopID();
		String sqlStatement;
		try {
			// Only rows marked with NUMBERVALUE10 = 707 are deleted, so adjustments entered by
			// other means on the same stop stay.
			sqlStatement = "delete from ROUTETRANSACTION RT \r\n"
					+ " where RT.INVOICEHEADER_ID = ?\r\n"
					+ "   and RT.ROUTECONTROL_ID = ?\r\n"
					+ "   and RT.STOP_ID = ?   and RT.NUMBERVALUE10 = 707";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, stopID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
		    ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateInvoiceAdjustmentRouteTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement;
		try {
			sqlStatement = "update ROUTETRANSACTION RT\n" +
					"   set RT.NUMBERVALUE1            = ?,\n" +
					"       RT.NUMBERVALUE2            = ?,\n" +
					"       RT.NUMBERVALUE11           = ?,\n" +
					"       RT.NUMBERVALUE12           = ?,\n" +
					"       RT.DOUBLEVALUE1            = ?,\n" +
					"       RT.DOUBLEVALUE11           = ?,\n" +
					"       RT.STRINGVALUE9            = RT.REASONCODE_ID,\n" +
					"       RT.STRINGVALUE10           = ?,\n" +
					"       RT.APPROVALSTATUS          = 1 ,\n" +
					"       RT.REASONCODE_ID           = ?,\n" +
					"       RT.ROUTETRANSACTIONTYPE_ID = ?,\n" +
					"       RT.APPROVEDBYSYSTEMUSER_ID = ?,\n" +
					"       RT.APPROVALTIMESTAMP       = ?,\n" +
					"       RT.SYSTEMUSER_ID \t\t\t\t\t = ?,\n" +
					"       RT.TIMESTAMP       \t\t\t\t = ?\n" +
					" where RT.ROUTETRANSACTION_ID = ?";
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeTransaction.getNumberValue1());
			stmt.setLong(index++, routeTransaction.getNumberValue2());
			stmt.setLong(index++, routeTransaction.getNumberValue11());
			stmt.setLong(index++, routeTransaction.getNumberValue12());
			stmt.setDouble(index++, routeTransaction.getDoubleValue1());
			stmt.setDouble(index++, routeTransaction.getDoubleValue11());
			stmt.setString(index++, routeTransaction.getStringValue10());
			// A missing reason code is stored as NULL instead of failing on getID().
			if (routeTransaction.getReasonCode() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, routeTransaction.getReasonCode().getID());
			}
			stmt.setLong(index++, routeTransaction.getRouteTransactionType().getID());
			// The approver and the last editor are both the current session user, and both stamps
			// take the current time.
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index, routeTransaction.getID());
			stmt.executeUpdate();
		} catch (SQLException e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	public List<DTOVertexTaxRecalculationOnWebX> getRouteTransactionsAndInvoiceLinesForVertexTaxRecalculation(List<Long> invoiceHeadersIDList) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(invoiceHeadersIDList)) {
			return new ArrayList<>();
		}
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<DTOVertexTaxRecalculationOnWebX> routeTransactionsList = new ArrayList<>();
		try {
			String sqlStatement = getSqlStatementForVertexTaxRecalculation(invoiceHeadersIDList);
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The statement holds two IN lists over the same header ids, one per union branch, so
			// the ids are bound twice in the same order; with 3 headers there are 6 parameters.
			for (int i = 0; i < invoiceHeadersIDList.size(); i++) {
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}
			for (int i = 0; i < invoiceHeadersIDList.size(); i++) {
				stmt.setLong(index++, invoiceHeadersIDList.get(i));
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The row reader takes the start column, so it is reset to 1 before each row.
				index = 1;
				getDTOVertexTaxRecalculationOnWebXFromRS(rs, routeTransactionsList, index);
			}

		} catch (SQLException e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeTransactionsList;
	}

	private static String getSqlStatementForVertexTaxRecalculation(List<Long> invoiceHeadersIDList) {
		// The second branch covers adjustments not yet tied to an invoice line: NUMBERVALUE9
		// stands in the INVOICELINE_ID column and NUMBERVALUE10 in the line type column, amount is
		// 0 and extend is 'N'. Both branches must keep the same column count and order, because
		// the reader maps rows by position.
		return "select IH.INVOICEHEADER_ID, IH.ROUTECONTROL_ID, IH.STOP_ID, IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.AMOUNT, IL.EXTEND,\n" +
				"       ILE.TOTALTAXPERCENTAGE, ILE.TOTALTAX, RT.ROUTETRANSACTION_ID, RT.DOUBLEVALUE1, RT.DOUBLEVALUE6, RT.ROUTETRANSACTIONTYPE_ID, CU.INVOICEAMOUNTDECIMALS,\n" +
				"       'Y' as RT_LINKED_TO_EXISTING_LINE\n" +
				"  from INVOICEHEADER IH\n" +
				"  left outer join INVOICELINE IL\n" +
				"    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" +
				"  left outer join INVOICELINETYPE_DESC ILTD\n" +
				"    on ILTD.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" +
				"  left outer join INVOICELINEEXTRAINFO ILE\n" +
				"    on IL.INVOICELINE_ID = ILE.INVOICELINE_ID\n" +
				"  left outer join ROUTETRANSACTION RT\n" +
				"    on IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID\n" +
				"   and RT.INVOICELINE_ID = IL.INVOICELINE_ID\n" +
				"  join CURRENCY CU\n" +
				"    on CU.CURRENCY_ID = IH.CURRENCY_ID\n" +
				" where (RT.INVOICELINE_ID is null and IL.INVOICELINETYPE_ID = 18 or\n" +
				"    (RT.ROUTETRANSACTIONTYPE_ID between 701 and 706 \tand RT.APPROVALSTATUS <> 2 ))\n" +
				"   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeadersIDList.size()) +
				"union\n" +
				"select RT.INVOICEHEADER_ID,\n" +
				"       RT.ROUTECONTROL_ID,\n" +
				"       IH.STOP_ID,\n" +
				"       RT.NUMBERVALUE9,\n" +
				"       RT.NUMBERVALUE10,\n" +
				"       0,--amount\n" +
				"       'N',--extend\n" +
				"            case\r\n" +
				"         when RT.ROUTETRANSACTIONTYPE_ID in ( 703, 704, 706 ) then\n" +
				"          NVL((select VTL.COMBINEDRATE\n" +
				"                from VERTEXTRANSACTIONLOG VTL\n" +
				"               where VTL.DOCUMENTNUMBER = TO_CHAR(IH.INVOICENUMBER) || 'LD'\n" +
				"                 and VTL.PRODUCTCODE = 'LOST_GARMENT'\n" +
				"                 and VTL.STATUS = 2\n" +
				"                 and ROWNUM = 1),\n" +
				"              0)\n" +
				"         when RT.ROUTETRANSACTIONTYPE_ID = 705 then\n" +
				"          NVL((select VTL.COMBINEDRATE\n" +
				"                from VERTEXTRANSACTIONLOG VTL\n" +
				"               where VTL.DOCUMENTNUMBER = TO_CHAR(IH.INVOICENUMBER) || 'LD'\n" +
				"                 and VTL.PRODUCTCODE = 'DAMAGED_GARMENT'\n" +
				"                 and VTL.STATUS = 2\n" +
				"                 and ROWNUM = 1),\n" +
				"              0)\n" +
				"         else\n" +
				"          0\n" +
				"       end,--total tax percentage\n" +
				"       0,\n" +
				"       RT.ROUTETRANSACTION_ID,\n" +
				"       RT.DOUBLEVALUE1,\n" +
				"       RT.DOUBLEVALUE6,\n" +
				"       RT.ROUTETRANSACTIONTYPE_ID,\n" +
				"       CU.INVOICEAMOUNTDECIMALS,\n" +
				"       'N' as RT_LINKED_TO_EXISTING_LINE" +
				"  from ROUTETRANSACTION RT\n" +
				"  join INVOICEHEADER IH\n" +
				"    on RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
				"  join INVOICELINETYPE ILT\n" +
				"    on RT.NUMBERVALUE10 = ILT.INVOICELINETYPE_ID\n" +
				"  join CUSTOMER C\n" +
				"    on IH.BILLTOCUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
				"  join CURRENCY CU\n" +
				"    on CU.CURRENCY_ID = IH.CURRENCY_ID\n" +
				" where RT.ROUTETRANSACTIONTYPE_ID between 701 and 706\n" +
				"   and RT.INVOICELINE_ID is null" +
				"   and RT.APPROVALSTATUS <> 2" +
				"   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeadersIDList.size());
	}



}
