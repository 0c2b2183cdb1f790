package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLineNonConf;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine
		extends PDPOChild<PackingNoteLine>
{
	private PDProduct pdProduct;
	
	@SuppressWarnings("resource")
	public List<PackingNoteLine> getPackingNoteLinesForConfirmPackingCorrection(long packingNoteID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNoteLine> pnlList = new ArrayList<PackingNoteLine>();
		// CORRECTEDDELIVERY is the original delivered amount plus the sum over matching lines
		// (same product, size and finishing method) on correction notes for this note, skipping
		// correction notes in the excluded status. For example, 100 delivered with corrections of
		// -5 and +2 gives 97; with no correction lines NVL turns the sum into 0, so the value
		// equals the original.
		String sqlStatement =
			"select PNL.PACKINGNOTELINE_ID,\r\n" + 
			"       PR.PRODUCT_ID,\r\n" + 
			"       PR.CODE PRODUCTCODE,\r\n" + 
			getCFsDescriptionSubSelect("PR.PRODUCT_ID", "PRODUCT", "?") + ",\r\n" + 
			"       SD.SIZEDEFINITION_ID,\r\n" + 
			"       SD.CODE SIZECODE,\r\n" + 
			"       FM.FINISHINGMETHOD_ID,\r\n" + 
			"       FM.CODE FMCODE,\r\n" +
			"       PNL.BUNDLEQTY,\r\n" + 
			"       PNL.DELIVEREDAMOUNT ORIGINALDELIVERY,\r\n" + 
			"       PNL.DELIVEREDAMOUNT + NVL(sum(CNL.DELIVEREDAMOUNT), 0) as CORRECTEDDELIVERY \r\n" + 
			"  from PACKINGNOTELINE PNL\r\n" + 
			"  join PRODUCT PR \r\n" + 
			"    on PR.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
			"  join SIZEDEFINITION SD \r\n" + 
			"    on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
			"  join FINISHINGMETHOD FM \r\n" + 
			"    on FM.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" + 
			"  left join PACKINGNOTE CN \r\n" + 
			"    on CN.CORRECTIONFORNOTE_ID = PNL.PACKINGNOTE_ID and CN.STATUS_ID <> ?\r\n" + 
			"  left join PACKINGNOTELINE CNL \r\n" + 
			"    on CNL.PACKINGNOTE_ID = CN.PACKINGNOTE_ID\r\n" + 
			"   and CNL.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
			"   and CNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
			"   and CNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
			" where PNL.PACKINGNOTE_ID = ?\r\n" + 
			" group by PNL.PACKINGNOTELINE_ID, PR.PRODUCT_ID, PR.CODE, SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE,\r\n" + 
			"          PNL.BUNDLEQTY, PNL.DELIVEREDAMOUNT";
		
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order follows the placeholders in the SQL: the language of the description
			// sub-select first, then the excluded correction status, then the packing note.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// Correction notes with status "40" of type "PN" do not count toward the corrected
			// delivery.
			stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
			stmt.setLong(index, packingNoteID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;
				PackingNoteLine pnl = new PackingNoteLine(rs.getLong(index++));
				
				Product product = new Product(rs.getLong(index++));
				product.setCode(rs.getString(index++));
				product.setDescription(rs.getString(index++));
				pnl.setProduct(product);
				
				SizeDefinition size = new SizeDefinition(rs.getLong(index++));
				size.setCode(rs.getString(index++));
				pnl.setSizeDefinition(size);
				
				FinishingMethod fm = new FinishingMethod(rs.getLong(index++));
				fm.setCode(rs.getString(index++));
				pnl.setFinishingMethod(fm);
				
				pnl.setBundleQty(rs.getInt(index++));
				pnl.setDeliveredAmount(rs.getInt(index++));
				pnl.setCorrectedDelivery(rs.getInt(index));
				pnlList.add(pnl);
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
		return pnlList;
	}
	
	
	public void unlinkUniqueBundleFromPackingNoteLine(long packingNoteLineID, long uniqueBundleID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// GREATEST keeps both counters from going below zero when a bundle is unlinked more
			// than once or its quantity exceeds what is delivered. For example, 30 delivered minus
			// a 50-piece bundle gives 0, not -20. If the bundle ID matches no row, the sub-select
			// yields NULL and DELIVEREDAMOUNT becomes NULL rather than staying unchanged.
			String sqlStatement =
				"update PACKINGNOTELINE PNL\n" + 
				"   set PNL.DELIVEREDAMOUNT = GREATEST(PNL.DELIVEREDAMOUNT -\n" + 
				"                                      (select UB.QUANTITY\n" + 
				"                                         from UNIQUEBUNDLE UB\n" + 
				"                                        where UB.UNIQUEBUNDLE_ID = ?),\n" + 
				"                                      0),\n" + 
				"       PNL.SCANNEDBUNDLES  = GREATEST(PNL.SCANNEDBUNDLES - 1, 0),\n" + 
				"       PNL.TIMESTAMP       = ?,\n" + 
				"       PNL.SYSTEMUSER_ID   = ?\n" + 
				" where PNL.PACKINGNOTELINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, uniqueBundleID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index, packingNoteLineID);
			stmt.executeUpdate();
		}
		catch (SQLException ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	
	public void deleteManuallyAddedPackingNoteLinesWithZeroAmount(long packingNoteLineID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// A line is removed only when all three quantities are zero and its origin equals the
			// bound value 1; any other line with this ID is left in place and no row count is
			// reported.
			String sqlStatement =
				"delete from PACKINGNOTELINE PNL\n" + 
				" where PNL.PACKINGNOTELINE_ID = ?\n" + 
				"   and PNL.DELIVEREDAMOUNT = 0\n" + 
				"   and PNL.SCANNEDBUNDLES = 0\n" + 
				"   and PNL.TOBEDELIVEREDAMOUNT = 0\n" + 
				"   and PNL.ORIGIN = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, packingNoteLineID);
			stmt.setInt(index, 1);
			stmt.executeUpdate();
		}
		catch (SQLException ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}


	/**
	 * A SUM over no lines is NULL; toInt then falls back to -1, so a note without lines counts as
	 * not scanned.
	 */
	public boolean isPNLQtyALreadyScanned(long id) throws ServerArchipelException {
		int countScannedQty =0;
		String sqlString = " SELECT sum(PNL.SCANNEDQTY) from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = "+id;
		countScannedQty = ABSNumberUtils.toInt(
				selectOneColumnGeneric(Transaction.getConnection(), sqlString), -1);
		return countScannedQty > 0;
	}
	
	public boolean isPNLLinkedToVirtualBundle(long id) throws ServerArchipelException {
		int isLinkedToBundle =0;
		// count(0) always returns a row, so the -1 fallback applies only when conversion fails.
		String sqlString = " select count(0) from UHFBUNDLE U where U.PACKINGNOTE_ID = "+id;
		isLinkedToBundle = ABSNumberUtils.toInt(
				selectOneColumnGeneric(Transaction.getConnection(), sqlString), -1);
		return isLinkedToBundle > 0;
	}
	
	@SuppressWarnings("resource")
	public int outscanForVirtualBundles(CallbackObject progress, long pnID, long buID, long systemUserID , 
			long wsID, boolean hasInternalCalc) throws ServerArchipelException
	{
		int ret = -1;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		CallableStatement stmt = null;
		try
		{
			proxyPL.startProcess();
			String sqlPNNumber = " SELECT PN.NOTENUMBER from PACKINGNOTE PN where PN.PACKINGNOTE_ID = "+pnID;
			// The note number is used only in the progress message; it falls back to 0 when it
			// cannot be read.
			long noteNr = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlPNNumber),0);
			proxyPL.setMessage(" creating outscans for virtual bundle for packing note  = "+ noteNr);
			Connection conn = Transaction.getConnection();
			// The function result arrives in the first out parameter and is returned as is; ret
			// stays -1 when the call fails or is cancelled.
			stmt = conn.prepareCall("{? = call PACK_MULTIREAD.F_OUTSCANFORVIRTUALBUNDLE(?, ?, ?, ?, ? )}");
			int i = 1;
			stmt.registerOutParameter(i++, java.sql.Types.INTEGER);
			stmt.setLong(i++, pnID);
			stmt.setLong(i++, buID);
			stmt.setLong(i++, systemUserID);
			stmt.setLong(i++, wsID);
			// The database function takes the internal-calculation flag as the character "Y" or
			// "N".
			stmt.setString(i++, hasInternalCalc?"Y":"N");
			stmt.execute();
			ret = stmt.getInt(1);
		}
		catch (SQLException thr)
		{
			proxyPL.setMessage(" error when calling procedure F_OUTSCANFORVIRTUALBUNDLE():  = "+thr.getMessage());
			ExceptionHandlerServer.handle(thr);
		}
		catch (ProcessCancelledException pce)
		{
			// A cancelled run is not treated as an error: it is logged, the progress reports a
			// stop, and -1 is returned.
			logger.debug(pce);
			proxyPL.setCancelledMessage("process stopped");
		}
		finally
		{
			DbUtils.close(stmt);
			// endProcess runs on every path, so the progress listener is closed even after an
			// error or a cancellation.
			proxyPL.endProcess(getSession());
		}
		return ret;
	}
	
	public boolean isPackingNoteLinePutUpTypeBulkForRouteControlAndCustomer(
			long routeControlID, long customerID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select distinct PNL.PUTUPTYPE\r\n" + 
				"  from PACKINGNOTE PN\r\n" + 
				"  join STOP S\r\n" + 
				"    on S.STOP_ID = PN.STOP_ID\r\n" + 
				"  join PACKINGNOTELINE PNL\r\n" + 
				"    on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
				" where PN.ROUTECONTROL_ID = ?\r\n" + 
				"   and S.CUSTOMER_LINK_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			// Returns true once any line of the customer's notes on this route control is bulk,
			// regardless of the other put-up types. It returns false when no lines match or when
			// the query fails.
			while (rs.next()) 
			{
				int putUpType = rs.getInt(1);
				// put-up type 2 is bulk
				if (putUpType == 2) 
					return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	public void updateQuantitiesOnPNLForSoilCountRejects(PackingNoteLine pnl) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Each column is incremented by the amount on pnl, not overwritten, so pnl must carry
			// deltas; applying the same object twice doubles the change.
			String sqlStatement =
				"update PACKINGNOTELINE PNL\n" + 
				"   set PNL.VARIATIONAMOUNT     = ? + PNL.VARIATIONAMOUNT,\n" + 
				"       PNL.TOBEDELIVEREDAMOUNT = ? + PNL.TOBEDELIVEREDAMOUNT,\n" +
				"       PNL.DELIVEREDAMOUNT = ? + PNL.DELIVEREDAMOUNT,\n" +
				"       PNL.NOCHARGEPREVREJECTED = ? + PNL.NOCHARGEPREVREJECTED,\n" +
				"       PNL.DELIVEREDCOGQTY = ? + PNL.DELIVEREDCOGQTY,\n" + 
				"       PNL.TIMESTAMP           = ?,\n" + 
				"       PNL.SYSTEMUSER_ID       = ?\n" + 
				" where PNL.PACKINGNOTELINE_ID = ?\n";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, pnl.getVariationAmount());
			stmt.setInt(index++, pnl.getToBeDeliveredAmount());
			stmt.setInt(index++, pnl.getDeliveredAmount());
			stmt.setInt(index++, pnl.getNoChargePrevRejected());
			stmt.setInt(index++, pnl.getDeliveredCogQty());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index, pnl.getID());
			stmt.executeUpdate();
			
			// Non-conformities are stored only when the list has entries; an empty or absent list
			// leaves the stored ones untouched.
			if (ABSCollectionsUtils.isNotEmpty(pnl.getPackingNoteLineNonConfList()))
				genericStoreAll(pnl.getID(), pnl.getPackingNoteLineNonConfList());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	public List<PackingNoteLine> loadPackingNoteLinesAndNonConfs(long packingNoteID) 
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		List<PackingNoteLine> pnLines = new ArrayList<>();
		try
		{
			stmtLoadAll = con.prepareStatement(
				"select packingnoteline_id" +
				"    from packingnoteline " +
				" where packingnote_id = ?");
			stmtLoadAll.setLong(1, packingNoteID);
			rs = stmtLoadAll.executeQuery();
	
			while (rs.next())
			{
				PackingNoteLine pnl = new PackingNoteLine(rs.getLong(1));
				// Each line costs further queries, one for its own data, one for product info and
				// one for its non-conformities, so the cost grows with the number of lines.
				loadInfoGeneric(pnl, false);
				pdProduct.loadProductInfo(pnl.getProduct());
				pnl.setPackingNoteLineNonConfList(
					genericLoadAll(pnl.getID(), PackingNoteLineNonConf.class));
				
				pnLines.add(pnl);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmtLoadAll);
		}
		return pnLines;
	}
	public List<PackingNoteLine> getPackingNoteLinesAndMultireadScans(long multireadScanBatchID) 
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNoteLine> packingNoteLines = new ArrayList<>();
		try
		{
			// Rows come ordered by packing sequence so that callers receive lines in packing
			// order. The FINMDESC column is stored as the finishing method code, and
			// SCANNEDBUNDLES is read as a long.
			String sqlStatement =
				"         select V.PACKINGNOTELINE_ID,\n" + 
				"                V.CODE,\n" + 
				"                V.PRODDESC,\n" + 
				"                V.UNIQUEPOOLITEM,\n" +
				"                V.SIZEDESC,\n" + 
				"                V.FINMDESC,\n" + 
				"                V.ORDEREDQTY,\n" + 
				"                V.DELIVEREDQTY,\n" + 
				"                V.SCANNEDQTY,\n" + 
				"                V.SCANNEDBUNDLES,\n" + 
				"                V.BUNDLEQTY\n" + 
				"           from V_MULTIREADPACKING V\n" + 
				"          where V.MULTIREADSCANBATCH_ID = ?\n" + 
				"            and V.LANGUAGE_ID = ?\n" + 
				"          order by V.PACKINGSEQUENCE asc\n";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setLong(1, multireadScanBatchID);
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				int index = 1;
				PackingNoteLine packingNoteLine = new PackingNoteLine();
				packingNoteLine.setID(rs.getLong(index++));
				Product product = new Product();
				product.setCode(rs.getString(index++));
				product.setDescription(rs.getString(index++));
				product.setUniquePoolItem("Y".equals(rs.getString(index++)));
				packingNoteLine.setProduct(product);
				SizeDefinition sizeDefinition = new SizeDefinition();
				sizeDefinition.setDescription(rs.getString(index++));
				packingNoteLine.setSizeDefinition(sizeDefinition);
				FinishingMethod finishingMethod = new FinishingMethod();
				finishingMethod.setCode(rs.getString(index++));
				packingNoteLine.setFinishingMethod(finishingMethod);
				packingNoteLine.setToBeDeliveredAmount(rs.getInt(index++));
				packingNoteLine.setDeliveredAmount(rs.getInt(index++));
				packingNoteLine.setScannedQty(rs.getInt(index++));
				packingNoteLine.setScannedBundles(rs.getLong(index++));
				packingNoteLine.setBundleQty(rs.getInt(index));
				packingNoteLines.add(packingNoteLine);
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
		return packingNoteLines;
	}
	
	
	public void loadPackingNoteLinesForQuantityDistribution(
		PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The IN list is sized for every note in packingNotes plus one slot for the bulk note;
			// the bind loop below fills them in that order, so the count and the bind order must
			// stay in step.
			String sqlStatement =
				"select PNL.PACKINGNOTE_ID,\r\n" + 
				"       PNL.PACKINGNOTELINE_ID,\r\n" + 
				"       PNL.PRODUCT_ID,\r\n" + 
				"       PNL.SIZEDEFINITION_ID,\r\n" + 
				"       PNL.FINISHINGMETHOD_ID,\r\n" + 
				"       PNL.TOBEDELIVEREDAMOUNT,\r\n" + 
				"       PNL.DELIVEREDAMOUNT\r\n" + 
				"  from PACKINGNOTELINE PNL\r\n" + 
				" where " + prepareConditionsForSqlInSplitted("PNL.PACKINGNOTE_ID", packingNotes.size() + 1);
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			for (PackingNote pn : packingNotes)
				{
					stmt.setLong(index++, pn.getID());
				}
			stmt.setLong(index, bulkPackingNote.getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;
				long packingNoteID = rs.getLong(index++);
				PackingNoteLine pnl = new PackingNoteLine(rs.getLong(index++));
				pnl.setPackingNote(new PackingNote(packingNoteID));
				pnl.setProduct(new Product(rs.getLong(index++)));
				pnl.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				pnl.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				pnl.setToBeDeliveredAmount(rs.getInt(index++));
				//if packingnoteID is from bulk
				if (packingNoteID == bulkPackingNote.getID())
				{
					// Only bulk lines read DELIVEREDAMOUNT; lines of the other notes keep their
					// default delivered amount and carry only the to-be-delivered amount.
					pnl.setDeliveredAmount(rs.getInt(index));
					bulkPackingNote.getAllPackingNoteLines().add(pnl);
				}
				else
				{
					// A row whose note ID matches no element of packingNotes is dropped silently;
					// if IDs repeat, only the first matching note receives the line.
					packingNotes.stream().filter(pn ->
						{
							return pn.getID() == pnl.getPackingNote().getID();
						}).findFirst().ifPresent(pn ->
							{
								pn.getAllPackingNoteLines().add(pnl);
							});
				}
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
	}
	
	public void resetPackingNoteLineDeliveredAndScannedQuantities(List<Long> packingNoteLineIDs)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		// The IN list is sized to packingNoteLineIDs; the user and timestamp are bound first, so
		// the IDs start at the third placeholder.
		String sqlStatement =
			"update PACKINGNOTELINE PNL\r\n" + 
			"   set PNL.DELIVEREDAMOUNT = 0,\r\n" + 
			"       PNL.SCANNEDQTY      = 0,\r\n" + 
			"       PNL.SYSTEMUSER_ID   = ?,\r\n" + 
			"       PNL.TIMESTAMP       = ?\r\n" + 
			" where " + prepareConditionsForSqlInSplitted("PNL.PACKINGNOTELINE_ID", packingNoteLineIDs
				.size());
		try (PreparedStatement stmt = con.prepareStatement(sqlStatement))
		{
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			for (long id : packingNoteLineIDs)
				{
					stmt.setLong(index++, id);
				}
			stmt.executeUpdate();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	}
}
