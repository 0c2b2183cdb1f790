package obvatia.dal.delivery;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> {

	private PDProductListPerCustomer pdProductListPerCustomer;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void loadInfo(PreparedStatement stmt, DeliveryVariations dv, boolean calculateAvgQty) throws Exception
	{
		ResultSet rs = null;
		try
		{
			int index = 1;
			// The order of the bind variables must follow the placeholders in the SQL built by the
			// other loadInfo. The two scrutiny subselect parameters come before the
			// deliveryvariations_id in the where clause.
			if (hasScrutiny())
			{
				long statusPNProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());

				stmt.setLong(index++, statusPNProcessed);
				// This is the number of days the packing note window reaches back from this week's
				// delivery date. For example, a setting of 4 gives 28 days.
				stmt.setLong(index++, 7L * getWeekAvgQtyPerDaySystemSetting());
			}
			// The select list starts with deliveryvariations_id, so reading begins at column 2.
			stmt.setLong(index++, dv.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				// No row found: retry through reload
				rs = reload(stmt, dv);
			}

			long idProduct = rs.getLong(2);
			if (rs.wasNull())
				dv.setProduct(null);
			else
				dv.setProduct(new Product(idProduct));
			dv.setDeliveryDate(rs.getDate(3));
			dv.setOrigin(rs.getInt(4));
			dv.setAmount(rs.getInt(5));
			long idFinishingMethod = rs.getLong(6);
			if (rs.wasNull())
				dv.setFinishingMethod(null);
			else
				dv.setFinishingMethod(new FinishingMethod(idFinishingMethod));
			dv.setFixedAmount("Y".equals(rs.getString(7)));
			long idDistributionPoint = rs.getLong(8);
			if (rs.wasNull())
				dv.setDistributionPoint(null);
			else
				dv.setDistributionPoint(new DistributionPoint(idDistributionPoint));
			long idPackingNote = rs.getLong(9);
			if (rs.wasNull())
				dv.setPackingNote(null);
			else
				dv.setPackingNote(new PackingNote(idPackingNote));
			long idSizeDefinition = rs.getLong(10);
			if (rs.wasNull())
				dv.setSizeDefinition(null);
			else
				dv.setSizeDefinition(new ProductSize(idSizeDefinition));
			dv.setReference(rs.getString(11));
			dv.setProcessed("Y".equals(rs.getString(12)));
			long id = rs.getLong(13);
			if (rs.wasNull())
				dv.setCauseNote(null);
			else
				dv.setCauseNote(new PackingNote(id));
			dv.setUpdateRentQty("Y".equals(rs.getString(14)));
			long id15 = rs.getLong(15);
			if (rs.wasNull())
				dv.setAdjustmentReason(null);
			else
				dv.setAdjustmentReason(new ReasonCode(id15));
			dv.setSystemUserID(rs.getLong(16));
			dv.setTimestamp(rs.getTimestamp(17));
			dv.setEndDate(rs.getDate(18));
			dv.setSoilCountSubType(rs.getInt(19));
			// From here on, the column positions depend on which optional blocks were added to the
			// select. A running index keeps the reads aligned with the SQL.
			int idx = 20;
			long idDelivScheme = rs.getLong(idx++);
			if (rs.wasNull())
			{
				dv.setDeliveryScheme(null);
			}
			else
			{
				dv.setDeliveryScheme(new DeliveryScheme(idDelivScheme));
			}
			dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));
			long idWebOrderLine = rs.getLong(idx++);
			if (rs.wasNull())
			{
				dv.setWebOrderLine(null);
			}
			else
			{
				dv.setWebOrderLine(new WebOrderLine(idWebOrderLine));
			}

			// Only present when the SQL appended the delivered quantity and noDeliveries
			// subselects. These are two columns, read in that order.
			if (calculateAvgQty)
			{
				int delQty = rs.getInt(idx++);
				int nrDeliv = rs.getInt(idx++);
				// Guards against dividing by zero when there were no deliveries in the window.
				// Integer division truncates, so 25 over 4 deliveries gives 6.
				if (nrDeliv > 0)
					dv.setAvgDeliveredQty(delQty / nrDeliv);
			}

			// Reads the three scrutiny columns: status, the summed rental quantity adjustments and
			// the summed delivered amount.
			if (hasScrutiny())
			{
				dv.setScrutinyStatus(rs.getInt(idx++));
				dv.setPermanentCircInv(rs.getInt(idx++));

				int weekAvgQtyPerDay = getWeekAvgQtyPerDaySystemSetting();
				if (weekAvgQtyPerDay != 0)
				{
					// The summed delivered amount covers the same weekday over 7 × setting days.
					// Dividing by the setting gives a per-week figure. For example, 200 over a
					// setting of 4 gives 50.
					dv.setAverageLastXWeeks((int) Math.round((rs.getDouble(idx++) / weekAvgQtyPerDay)));
				}
				else
				{
					// The column is always selected, so skip it
					idx++;
				}
			}
			// The count sequence comes from the PRODUCTLISTPERDISTRIBPOINT subselect, which is
			// always selected.
			dv.setCountSequence(rs.getShort(idx++));
			dv.setStockCountQty(rs.getInt(idx++));
			dv.setNormStockLevel(rs.getInt(idx++));
			dv.setStockCountDate(rs.getDate(idx++));

			long idPlantDepartment = rs.getLong(idx++);
			if (rs.wasNull())
				dv.setPlantDepartment(null);
			else
				dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));

			long idOldPlantDepartment = rs.getLong(idx++);
			if (rs.wasNull())
				dv.setOldPlantDepartment(null);
			else
				dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));

			long reasonCodeId = rs.getLong(idx++);
			if (!rs.wasNull())
				dv.setReasonCode(new ReasonCode(reasonCodeId));

			dv.setChargeStartDate(rs.getDate(idx++));
			dv.setSoilCountDate(rs.getDate(idx++));

			long productConversionCPLId = rs.getLong(idx++);
			if (!rs.wasNull())
			{
				dv.setProductConversionCPL(new ProductConversionCPL(productConversionCPLId));
			}

			long cleanroomBatchId = rs.getLong(idx++);
			if (!rs.wasNull())
			{
				dv.setCleanroomBatch(new CleanroomBatch(cleanroomBatchId));
			}

			long idBusinessUnit;
			idBusinessUnit = rs.getLong(idx++);
			if (!rs.wasNull())
			{
				dv.setProcessingBusinessUnit(new BusinessUnit(idBusinessUnit));
			}

			// This is the last column, so the index is not advanced.
			idBusinessUnit = rs.getLong(idx);
			if (!rs.wasNull())
			{
				dv.setInternalBusinessUnit(new BusinessUnit(idBusinessUnit));
			}

		}
		finally
		{
			// Only the result set is closed here. The statement belongs to the caller.
			if (rs != null)
				rs.close();
		}
	}

	@Override
	public void loadInfo(DeliveryVariations obj, boolean logNoDataFoundException) throws ServerArchipelException
	{
		boolean calculateAvgQty = false;
		// Conversion sessions never load the average delivered quantity. If the setting cannot be
		// read, the failure is only logged and the average stays off.
		if (!getSession().isConversion())
		{
			try
			{
				calculateAvgQty = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWAVGDELQTY");
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

		String sql = "select deliveryvariations_id, dv.product_id, dv.deliverydate, dv.origin, dv.amount, dv.finishingmethod_id" + "  , dv.fixedamount, dv.distributionpoint_id, dv.packingnote_id, dv.sizedefinition_id, dv.reference, dv.processed" + "  , dv.causenote_id, dv.updaterentqty, dv.adjustmentreason_id, dv.systemuser_id, dv.timestamp, dv.enddate, dv.soilcountsubtype, dv.deliveryscheme_id, dv.addtoexistingpn, dv.weborderline_id ";
		// Adds the delivered quantity subselect plus a count of distinct delivery days over the
		// last 24 × 7 = 168 days. These must stay in this order, because loadInfo reads them
		// positionally.
		if (calculateAvgQty)
			sql += getSqlSubSelectDelQty() + "       (select /*+index (b XSPEEDDELIVERYHISTORY)*/ count(distinct b.deliverydate) "
					+ "          from deliveryhistory b " + "         where b.distributionpoint_link_id = " + "               dv.Distributionpoint_Id " + "           and b.deliverydate >= dv.Deliverydate - 24 * 7 " + "           and b.deliverydate <= dv.Deliverydate) noDeliveries ";
		// Add extra fields when scrutiny is available
		if (hasScrutiny())
		{
			sql += " , dv.scrutinystatus, " + "       (select sum(rqa.quantity) "
					+ "          from rentalqtyadjustment rqa, productlistperdistribpoint plpd " + "         where rqa.adjustmentdate <= dv.deliverydate " + "           and rqa.origin <> 2 " + "           and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id " + "           and plpd.distributionpoint_id = dv.distributionpoint_id " + "           and plpd.product_id = dv.product_id " + "           and plpd.sizedefinition_id =dv.sizedefinition_id " + "           and plpd.finishingmethod_id=dv.finishingmethod_id), " + "        (SELECT /*+ index( PN XSPEEDPACKINGNOTE)*/ SUM(PNL.DELIVEREDAMOUNT) "
					+ "           FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DP " + "          WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " + "            AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " + "            AND DP.DISTRIBUTIONPOINT_ID = DV.Distributionpoint_Id " + "            AND PNL.PRODUCT_ID = DV.PRODUCT_ID " + "            AND PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " + "            AND PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " + "            AND PN.STATUS_ID = ? " + "           and PN.DELIVERYDATE between (getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) - ?) " // PN between deliverydate of current week - averagesystemsetting and deliverydate of current week
					+ "                                       and getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) " + "           and to_char(PN.DELIVERYDATE, 'D') = to_char(DV.DELIVERYDATE, 'D')) ";
		}

		// These trailing columns are read after any optional blocks. Reordering them requires
		// changing the reads in the other loadInfo to match.
		sql += ", (select /*+index (PLPD XAK2PRODUCTLISTPERDISTRIBPOINT)*/ PLPD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PLPD" + "     where PLPD.PRODUCT_ID = DV.PRODUCT_ID" + "     AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID" + "     AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " + "     AND PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID " + ")" + ",  dv.stockCountQty, dv.normStockLevel, dv.stockCountDate, dv.plantdepartment_id, dv.oldplantdepartment_id, dv.reasonCode_id, dv.chargeStartDate" + ",  dv.soilCountDate, dv.productConversionCPL_id, dv.cleanroombatch_id, processbusinessunit_id, internalprocessingbu_id " + " from DELIVERYVARIATIONS dv " + " where dv.deliveryvariations_id = ? ";

		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sql);
			this.loadInfo(stmt, obj, calculateAvgQty);

		}
		catch (SQLException ndfex)
		{
			// Error code 1403 is the NO_DATA_FOUND condition. When logNoDataFoundException is set
			// it is logged. Otherwise it is raised as NoDataFoundException.
			if (ndfex.getErrorCode() == 1403)
			{ // NO_DATA_FOUND
				if (logNoDataFoundException)
				{
					ExceptionHandlerServer.handle(ndfex);
				} else
				{
					throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".", ndfex.getMessage());
				}
			} else
			{
				ExceptionHandlerServer.handle(ndfex);
			}
			// After a handled failure, obj may be only partly filled.
			return;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private void loadPrice(DeliveryVariations dv) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sql = "select plpc.productlistpercustomer_id, plpc.chargewashesonlyforcog from deliveryvariations dv , productlistpercustomer plpc, distributionpoint dp, department dep where dv.deliveryvariations_id = ? and dv.product_id = plpc.product_id and dv.sizedefinition_id = plpc.sizedefinition_id and dv.finishingmethod_id = plpc.finishingmethod_id and plpc.dateactive <= ? and ? < plpc.dateinactive and dv.distributionpoint_id = dp.distributionpoint_id and dp.department_id = dep.department_id and dep.customer_id = plpc.customer_id";
			stmt = con.prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, dv.getID());
			// The same date is bound twice to test dateactive <= today < dateinactive.
			Date today = java.sql.Date.valueOf(LocalDate.now());
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			rs = stmt.executeQuery();
			// Only the first matching customer product list row is used. With no match, the price
			// is left unchanged.
			if (rs.next())
			{
				int idx = 1;
				long plpcID = rs.getLong(idx++);
				int chargeWashes = rs.getInt(idx++);
				// Requires product, size definition and finishing method to be set on dv.
				ArrayList prices = pdProductListPerCustomer.getPrices(plpcID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), today);

				// A price of -1.0 means that price is absent. When both are absent, the price is
				// cleared.
				if ((((Double) prices.get(0)).doubleValue() == -1.0) && (((Double) prices.get(1)).doubleValue() == -1.0))
				{
					dv.setPrice(null);
				}
				else
				{
					// With chargeWashes 1, having both prices yields -1.0. Otherwise, the one
					// price present is used.
					if (chargeWashes == 1)
					{
						if ((((Double) prices.get(0)).doubleValue() != -1.0) && (((Double) prices.get(1)).doubleValue() != -1.0))
						{
							dv.setPrice(-1.0);
						}
						else
						{
							if (((Double) prices.get(0)).doubleValue() != -1.0)
							{
								dv.setPrice((Double) prices.get(0));
							}
							else
							{
								dv.setPrice((Double) prices.get(1));
							}
						}
					}
					else
					{
						// Value 3 takes the first price. Every other value takes the second.
						if (chargeWashes == 3)
						{
							dv.setPrice((Double) prices.get(0));
						}
						else
						{
							dv.setPrice((Double) prices.get(1));
						}
					}
				}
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
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryVariations obj, long sysUserID) throws Exception
	{
		DeliveryVariations dv = obj;

		// The new ID is assigned to obj before execution, so the caller sees it even if execute
		// throws.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYVARIATIONS");
		int idx = 1;
		stmt.setLong(idx++, id);
		obj.setID(id);
		// Column 1 holds the ID, so the shared binder continues from index 2.
		bindVariablesForDVCreateOrStore(stmt, dv, idx);
		stmt.execute();
		return id;
	}

	/**
	 * Returns true when the scrutiny check applies. If the distribution point has no customer row,
	 * the result defaults to true. Any error yields false.
	 */
	private boolean checkForScrutiny(long distributionPointID, long reasonCodeID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = true;
		try
		{
			String sqlStatement = "SELECT C.SCRUTINYEXCLUDECHECKDV " + "  FROM DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C " + " WHERE DT.DEPARTMENT_ID = DP.DEPARTMENT_ID " + "   AND DT.CUSTOMER_ID = C.CUSTOMER_ID " + "   AND DP.DISTRIBUTIONPOINT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distributionPointID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// A customer flag of 0 means the customer is not excluded from the check.
				result = rs.getInt(1) == 0;
			}

			// The reason code is consulted only when the customer is not excluded and a positive
			// ID is given.
			if (result && reasonCodeID > 0)
			{
				// The first result set and statement are closed before the variables are reused.
				// The finally block then closes only the second pair.
				DbUtils.close(rs, stmt);
				sqlStatement = "SELECT RC.EXCLUDESCRUTINYCHECK " + "  FROM REASONCODE RC " + " WHERE RC.REASONCODE_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, reasonCodeID);
				rs = stmt.executeQuery();
				if (rs.next())
				{
					// Only "N" keeps the check. Any other value, including null, excludes it.
					result = "N".equals(rs.getString(1));
				}
			}
			return result;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	public boolean isStockCountFoundFoundForDepartment(long departmentID, java.sql.Date date) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String additionalWhere = "";
		try
		{
			// Counts internet orders with status 3 for any distribution point of the department on
			// exactly the given order date.
			String sqlStatement = "select " + "COUNT(1) " + "from INTERNETORDER, DISTRIBUTIONPOINT " + "where INTERNETORDER.DISTRIBUTIONPOINT_LINK_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " + "and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? " + "and INTERNETORDER.ORDERDATE = ? " + "and INTERNETORDER.STATUS = 3";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				return rs.getLong(1) > 0;
			}
			return false;

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
