package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.ra.InvoiceForRouteStopDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceHeader extends PDGenericInvoiceHeader implements IOpenAmountARTransaction
{
	private SystemSettingsAndModulesMgr	systemSettingsAndModulesMgr;

	public List<InvoiceForRouteStopDTO> getInvoicesForRouteStop(List<String> stopIds, List<String> routeControlIds, List<String> wearerInvIds)
			throws ServerArchipelException 
	{
		List<InvoiceForRouteStopDTO> routeStopAndInvoiceLine = new ArrayList<InvoiceForRouteStopDTO>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;

		try
		{
			List<Long> stopIdValues = toIdValues(stopIds);
			List<Long> routeControlIdValues = toIdValues(routeControlIds);
			List<Long> wearerInvIdValues = toIdValues(wearerInvIds);
			// The query returns one row per rented-garment invoice line. The first view matches
			// lines to the requested wearer inventory items. The second covers wearer employments
			// whose requested items were not matched in the first view. The third adds one row per
			// invoice header for route/stop pairs that neither view covers, pointing at its lowest
			// line id with line number 1. The union also removes duplicate rows.
			sqlStatement = "with viewInvHWearerInvLineRent as\r\n"
					+ " (select IH.ROUTECONTROL_ID,IH.STOP_ID,  IH.INVOICEHEADER_ID, WE.WEARER_ID, WE.WEAREREMPLOYMENT_ID, WI.WEARERINVENTORY_ID, IL.INVOICELINE_ID, IL.LINENUMBER\r\n"
					+ "    from INVOICEHEADER  IH, INVOICELINE  IL,  INVOICELINEPRODUCT ILPROD, WEAREREMPLOYMENT WE, WEARERINVENTORY  WI\r\n"
					+ "   where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n"
					+ "     and IL.INVOICELINE_ID = ILPROD.INVOICELINE_ID\r\n"
					+ "     and ILPROD.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n"
					+ "     and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID\r\n"
					+ "     and IL.INVOICELINETYPE_ID = 1    \r\n"
					+ "     and WI.PRODUCT_ID = ILPROD.PRODUCT_LINK_ID\r\n"
					+ "     and WI.SIZEDEFINITION_ID = ILPROD.SIZEDEFINITION_LINK_ID\r\n"
					+ "     and WI.FINISHINGMETHOD_ID = ILPROD.FINISHINGMETHOD_ID\r\n"
					+ "     and " + prepareConditionsForSqlInSplitted("IH.STOP_ID", stopIdValues, stopIdValues.size())
					+ "     and " + prepareConditionsForSqlInSplitted("IH.ROUTECONTROL_ID", routeControlIdValues, routeControlIdValues.size())
					+ "     and " + prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", wearerInvIdValues, wearerInvIdValues.size()) + ")"
					+ ", \r\n"
					+ " viewInvHWearerEmpLineRent as\r\n"
					+ " (select IH.ROUTECONTROL_ID,  IH.STOP_ID, IH.INVOICEHEADER_ID, WE.WEARER_ID, WE.WEAREREMPLOYMENT_ID,   null as WEARERINVENTORY_ID, IL.INVOICELINE_ID,  IL.LINENUMBER\r\n"
					+ "    from INVOICEHEADER IH,INVOICELINE  IL, INVOICELINEPRODUCT ILPROD, WEAREREMPLOYMENT   WE\r\n"
					+ "   where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n"
					+ "     and IL.INVOICELINE_ID = ILPROD.INVOICELINE_ID\r\n"
					+ "     and ILPROD.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n"
					+ "     and IL.INVOICELINETYPE_ID = 1     \r\n"
					+ "     and exists (select 1   from WEARERINVENTORY WI   where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and " + prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", wearerInvIdValues, wearerInvIdValues.size())
					+ "     and not exists (select 1 from viewInvHWearerInvLineRent VIEW1  where  VIEW1.WEARERINVENTORY_ID=WI.WEARERINVENTORY_ID )\r\n" + ")" 
					+ "     and " + prepareConditionsForSqlInSplitted("IH.STOP_ID", stopIdValues, stopIdValues.size()) 
					+ "     and " + prepareConditionsForSqlInSplitted("IH.ROUTECONTROL_ID", routeControlIdValues, routeControlIdValues.size())
					+ "), \r\n"
					+ " viewInvoiceHeader as\r\n"
					+ " (select IH.ROUTECONTROL_ID,IH.STOP_ID,  IH.INVOICEHEADER_ID, null WEARER_ID, null WEAREREMPLOYMENT_ID,  null as WEARERINVENTORY_ID,\r\n"
					+ "         (select min(IL.INVOICELINE_ID) from INVOICELINE IL where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) INVOICELINE_ID,\r\n"
					+ "         1 as LINENUMBER\r\n" 
					+ "    from INVOICEHEADER IH\r\n"
					+ "   where not exists (select 1 from viewInvHWearerInvLineRent VIEW1 where IH.ROUTECONTROL_ID = VIEW1.ROUTECONTROL_ID and IH.STOP_ID = VIEW1.STOP_ID)\r\n"
					+ "     and not exists (select 1 from viewInvHWearerEmpLineRent VIEW1   where IH.ROUTECONTROL_ID = VIEW1.ROUTECONTROL_ID and IH.STOP_ID = VIEW1.STOP_ID)\r\n"
					+ "     and " + prepareConditionsForSqlInSplitted("IH.STOP_ID", stopIdValues, stopIdValues.size()) 
					+ "     and " + prepareConditionsForSqlInSplitted("IH.ROUTECONTROL_ID", routeControlIdValues, routeControlIdValues.size()) + ") \r\n"
					+ " select * from viewInvHWearerInvLineRent\r\n union\r\n select * from viewInvHWearerEmpLineRent\r\n union\r\n select * from viewInvoiceHeader";
					
				
			// IDs are built into the SQL text rather than bound, so each call prepares a new
			// statement; toIdValues parsing them as longs keeps the text numeric.
			stmt = con.prepareStatement(sqlStatement);
			
			rs = stmt.executeQuery();
			rs.setFetchSize(100);
			
			while (rs.next())
			{
				int idx = 1;
				InvoiceForRouteStopDTO invoiceForRouteStopDTO = new InvoiceForRouteStopDTO();
				// Nullable columns are read with getLong, so a null wearer, employment or
				// inventory id shows up in the DTO as 0.
				invoiceForRouteStopDTO.setRouteControlId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setStopId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceHeaderId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerEmploymentId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerInventoryId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceLineId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setLinenumber(rs.getLong(idx++));
				
				routeStopAndInvoiceLine.add(invoiceForRouteStopDTO);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}

		return routeStopAndInvoiceLine;
	}
	
	public List<InvoiceForRouteStopDTO> getInvoicesWhenRouteStopHasNoInvoice(List<String> stopIds,  List<String> routeControlIds) throws ServerArchipelException 
	{
		List<InvoiceForRouteStopDTO> routeStopAndInvoiceLine = new ArrayList<InvoiceForRouteStopDTO>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;

		try
		{
			List<Long> stopIdValues = toIdValues(stopIds);
			List<Long> routeControlIdValues = toIdValues(routeControlIds);
			// For route/stop pairs that have route transactions but no invoice header, this picks
			// the customer's most recent invoice by highest INVOICEHEADER_ID and returns it in the
			// same eight-column layout as getInvoicesForRouteStop.
			sqlStatement = "with viewRouteStopNoInvoices as\r\n"
					+ " (select RT.ROUTECONTROL_ID, RT.STOP_ID,count(*)\r\n"
					+ "    from ROUTETRANSACTION RT\r\n"
					+ "   where  " +  prepareConditionsForSqlInSplitted("RT.STOP_ID", stopIdValues, stopIdValues.size()) 
					+ "     and " + prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIdValues, routeControlIdValues.size()) 
					+ "     and not exists (select 1\r\n" + "            from INVOICEHEADER IH\r\n"
					+ "           where IH.ROUTECONTROL_ID = RT.ROUTECONTROL_ID\r\n"
					+ "             and IH.STOP_ID = RT.STOP_ID)\r\n" + " group by RT.ROUTECONTROL_ID, RT.STOP_ID),\r\n"
					+ " viewNoInvoicesCust as\r\n" + " (select C.CUSTOMER_ID, vw1.ROUTECONTROL_ID, vw1.STOP_ID\r\n"
					+ "    from viewRouteStopNoInvoices vw1, STOP S, CUSTOMER C\r\n"
					+ "   where vw1.STOP_ID = S.STOP_ID\r\n"
					+ "     and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID),\r\n" + " viewMaxInvoiceHeader as\r\n"
					+ " (select IH.BILLTOCUSTOMER_LINK_ID,\r\n"
					+ "         max(IH.INVOICEHEADER_ID) MAXINVOICEHEADERID\r\n" + "    from INVOICEHEADER IH\r\n"
					+ "   where IH.BILLTOCUSTOMER_LINK_ID in\r\n" + "         (select CUSTOMER_ID from viewNoInvoicesCust)\r\n"
					+ "   group by IH.BILLTOCUSTOMER_LINK_ID)\r\n" + " select vNoInvoicesCust.ROUTECONTROL_ID,\r\n"
					+ "       vNoInvoicesCust.STOP_ID,\r\n" + "       IH.INVOICEHEADER_ID,\r\n"
					+ "       null as WEARER_ID,\r\n" + "       null WEAREREMPLOYMENT_ID,\r\n"
					+ "       null as WEARERINVENTORY_ID,\r\n"
					+ "       (select min(IL.INVOICELINE_ID)\r\n" + "          from INVOICELINE IL\r\n"
					+ "         where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) INVOICELINE_ID,\r\n"
					+ "       1 as LINENUMBER\r\n" + "  from INVOICEHEADER        IH,\r\n"
					+ "       viewMaxInvoiceHeader VMAXINVOICE,\r\n" + "       viewNoInvoicesCust   vNoInvoicesCust\r\n"
					+ " where IH.INVOICEHEADER_ID = VMAXINVOICE.MAXINVOICEHEADERID\r\n"
					+ "   and VMAXINVOICE.BILLTOCUSTOMER_LINK_ID = vNoInvoicesCust.CUSTOMER_ID";
					
				
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			while (rs.next())
			{
				int idx = 1;
				InvoiceForRouteStopDTO invoiceForRouteStopDTO = new InvoiceForRouteStopDTO();
				invoiceForRouteStopDTO.setRouteControlId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setStopId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceHeaderId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerEmploymentId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setWearerInventoryId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setInvoiceLineId(rs.getLong(idx++));
				invoiceForRouteStopDTO.setLinenumber(rs.getLong(idx++));
				
				routeStopAndInvoiceLine.add(invoiceForRouteStopDTO);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}

		return routeStopAndInvoiceLine;
	}
	
	/**
	 * Whitespace is trimmed before parsing; a null element or a non-numeric id throws a runtime
	 * exception, which the SQLException catch in the callers does not intercept. An empty input
	 * gives an empty list.
	 */
	private static List<Long> toIdValues(List<String> ids)
	{
		List<Long> values = new ArrayList<Long>(ids.size());
		for (String id : ids)
			values.add(Long.valueOf(id.trim()));
		return values;
	}

	public void loadInvoiceLinesForVertexBCITax(InvoiceHeader invoiceHeader, boolean isDistributionBatch) throws ServerArchipelException
	{
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Column order is fixed: IL.INVOICELINE_ID, then the product, various and excess-amount
		// keys (null when the left join finds no row), then the common fields. The loop and
		// readDataIntoObject depend on this order.
		String sqlStatement = "select IL.INVOICELINE_ID, ILP.INVOICELINE_ID, ILV.INVOICELINE_ID, ILEA.INVOICELINE_ID, IL.LINENUMBER, IL.CODE, IL.AMOUNT ";

		if (isDistributionBatch)
			sqlStatement += ", IL.INVOICELINETYPE_ID, IL.INVOICELINESUBTYPE, IL.PROCESSINGBUSINESSUNIT_ID, IL.ADJUSTEDAMOUNT, IL.ADJUSTMENTREASON_ID," +
					"                   IL.EXTEND, IL.GENERATED, ILT.TAXTYPE, IL.TAXGROUPCODE, IL.TURNOVERGROUP_ID, ILP.PRODUCT_LINK_ID, ILP.WEIGHINGCATEGORY_LINK_ID ";

		sqlStatement += "  from INVOICELINE IL " +
				" left outer join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID " +
				" left outer join INVOICELINEVARIOUS ILV on ILV.INVOICELINE_ID = IL.INVOICELINE_ID " +
				" left outer join INVOICELINEEXCESSAMOUNT ILEA on ILEA.INVOICELINE_ID = IL.INVOICELINE_ID " +
				" join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID" +
				" where IL.INVOICEHEADER_ID = ? order by IL.LINENUMBER";

		try
		{
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeader.getID());
			rs = stmt.executeQuery();
			List<InvoiceLine> invoiceLines = new ArrayList<InvoiceLine>();
			
			InvoiceLine invoiceLine = null;
			InvoiceLineProduct invoiceLineP = null;
			InvoiceLineVarious invoiceLineV = null;
			InvoiceLineExcessAmount invoiceLineE = null;
			int idx = 0;
			while (rs.next())
			{
				idx = 1;
				long id = rs.getLong(idx++);
				// The first column (IL.INVOICELINE_ID) is read and then overwritten; only the
				// subtype key columns decide the line class. Their order matters: a later non-null
				// key wins, so a row with both a product and an excess-amount key becomes an
				// InvoiceLineExcessAmount.
				id = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					invoiceLineP = new InvoiceLineProduct(id);
					invoiceLine = invoiceLineP;
				}
				
				id = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					invoiceLineV = new InvoiceLineVarious(id);
					invoiceLine = invoiceLineV;
				}
				
				id = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					invoiceLineE = new InvoiceLineExcessAmount(id);
					invoiceLine = invoiceLineE;
				}
				
				// If none of the three subtype keys is set, invoiceLine still holds the object
				// from the previous row (or null on the first row, giving a NullPointerException
				// that the catch below hands to ExceptionHandlerServer), so the same object can be
				// added twice.
				invoiceLine.setInvoiceHeader(invoiceHeader);
				
				readDataIntoObject(rs, invoiceLine, idx, isDistributionBatch, isTaxDefinitionUS);
				
				invoiceLines.add(invoiceLine);
			}
			// The header's line list is replaced only after every row is read; on an exception it
			// stays as it was.
			invoiceHeader.setInvoiceLines(invoiceLines);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private int readDataIntoObject(ResultSet rs, InvoiceLine invoiceLine, int idx, boolean isDistributionBatch, boolean isTaxDefinitionUS) throws ServerArchipelException,
			SQLException
	{
		// Columns are read by position, so this order must match the select list built in
		// loadInvoiceLinesForVertexBCITax: three common columns, then the twelve
		// distribution-batch columns only when isDistributionBatch is true.
		invoiceLine.setLineNumber(rs.getInt(idx ++));
		invoiceLine.setCode(rs.getString(idx ++));
		invoiceLine.setAmount(rs.getDouble(idx ++));
		if (isDistributionBatch)
		{
			invoiceLine.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
			invoiceLine.setInvoiceLineSubType(rs.getLong(idx ++));
			long processingBusinessUnitId = rs.getLong(idx++);
			if (!rs.wasNull())
				invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processingBusinessUnitId));
			invoiceLine.setAdjustmentAmount(rs.getDouble(idx ++));
			long adjustmentReasonId = rs.getLong(idx++);
			if (!rs.wasNull())
				invoiceLine.setAdjustmentReason(new ReasonCode(adjustmentReasonId));
			invoiceLine.setExtend("Y".equals(rs.getString(idx++)));
			invoiceLine.setGenerated("Y".equals(rs.getString(idx++)));
			int taxType = rs.getInt(idx ++);
			String taxGroupCode = rs.getString(idx++);
			// wasNull here refers to TAXGROUPCODE, the last column read. With a US tax definition,
			// a line whose tax type is 0 gets no tax group even when a code is present; otherwise
			// any non-null code creates one.
			if (!rs.wasNull() && (!isTaxDefinitionUS || taxType != 0))
			{
				invoiceLine.setTaxGroup(new TaxGroup());
				invoiceLine.getTaxGroup().setCode(taxGroupCode);
			}
			long turnoverGroupId = rs.getLong(idx ++);
			if (!rs.wasNull())
				invoiceLine.setTurnoverGroup(new TurnoverGroup(turnoverGroupId));
			if (invoiceLine instanceof InvoiceLineProduct)
			{
				long productId = rs.getLong(idx ++);
				if (!rs.wasNull())
					((InvoiceLineProduct) invoiceLine).setProduct(new Product(productId));
				long weighingCategoryId = rs.getLong(idx ++);
				if (!rs.wasNull())
					((InvoiceLineProduct) invoiceLine).setWeighingCategory(new WeighingCategory(weighingCategoryId));
			}
			else
			{
				// Non-product lines still have the product and weighing-category columns in the
				// row, so the index is advanced past both to keep any later column reads aligned
				// with the select list.
				idx++;
				idx++;
			}

			/*
			 * Activités
			 */
			SelectionCriteria sc = new SelectionCriteria();
			// Activities are loaded with one extra query per invoice line, and only in
			// distribution-batch mode.
			sc.addCondition("invoiceLine_id", 1, invoiceLine.getID(), 9);
			ArrayList<InvoiceLineActivity> allInvoiceLineActivities = genericGetAll(sc, InvoiceLineActivity.class);
			invoiceLine.setAllInvoiceLineActivities(allInvoiceLineActivities);
		}
		return idx;
	}
	
	public void updateEmailStatusToNotApplicable(long customerID) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		String sqlString = "update INVOICEHEADER\r\n" + "   set EMAILSTATUS = ?\r\n"
				+ " where DOCUMENTTYPE = ?\r\n" + "   and EMAILSTATUS in (?, ?)\r\n"
				+ "   and BILLTOCUSTOMER_LINK_ID = ?";

		try
		{
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			int index = 1;
			// Sets EMAILSTATUS to 0 for rows with DOCUMENTTYPE 2 whose EMAILSTATUS is 1 or 3, for
			// one bill-to customer. The parameter order must follow the placeholders in the SQL
			// above.
			stmt.setLong(index++, 0L);
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 3L);
			stmt.setLong(index, customerID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	public List<Long> getInvoiceNumberListWhereExistsVertexTransactionLog(List<Long> invoiceNumbers) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> invoiceNumbersList = new ArrayList<Long>();
		
		try
		{
			// RTRIM with 'LD' strips any trailing L and D characters so the document number can be
			// compared with, and read back as, a numeric invoice number. A remaining value that is
			// not numeric makes getLong fail.
			String sqlStatement = "select RTRIM(VTL.DOCUMENTNUMBER, 'LD') "
				 + " from VERTEXTRANSACTIONLOG VTL, VERTEXBATCHCONTROL VBC\n"
				 + " where VTL.BATCHID = VBC.BATCHID\n" + "\t\tand " + prepareConditionsForSqlInSplitted("RTRIM(VTL.DOCUMENTNUMBER, 'LD')", invoiceNumbers, invoiceNumbers.size()) + "   and VTL.STATUS = ?\n" + "   and VBC.BATCHSTATUS = ?\n";
		
			stmt = con.prepareStatement(sqlStatement);
			// Only log entries with STATUS 0 in batches with BATCHSTATUS 1 are counted.
			stmt.setInt(1, 0);
			stmt.setInt(2, 1);
			rs = stmt.executeQuery();
			
			while (rs.next())
				invoiceNumbersList.add(rs.getLong(1));
		}
		catch (SQLException sqle)
		{
			// On an SQL error, any numbers collected before the failure are still returned.
			ExceptionHandlerServer.handle(sqle);
			return invoiceNumbersList;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return invoiceNumbersList;
	}
}
