package obvatia.dal.delivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLineDetails;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDPackContents;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

	private PDPackContents pdPackContents;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PDPackingNoteLineSpecial pdPackingNoteLineSpecial;

	// returns [0] = whether linked scans with transaction type 2 exist, [1] = unique item state of the scans
	public List checkScansPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlStatement;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long countExistsScanRecordLinked = 0;
		int hasUI = 0;
		final int ALL_WITH_UI = 1;
		final int ALL_WITHOUT_UI_EXCEPT_ONE = 2;
		final int ALL_OTHER = 3;
		// check UniqueItem by PackingNoteLine
		try {
			sqlStatement = "select /*+ index(D XIE25SCAN)*/ U.POOLITEM, count(1),              sum(case\r\n" +
					"         when D.TRANSACTIONTYPE_ID = 2 then\r\n" +
					"          1\r\n" +
					"         else\r\n" +
					"          0\r\n" +
					"       end) COUNTTRANS\r\n" +
					"  from SCAN D, PACKINGNOTELINE PNL, PACKINGNOTE PN, UNIQUEITEM U    where PNL.PACKINGNOTELINE_ID = ?                                     and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID                         and D.DELIVERYNOTENUMBER = PN.NOTENUMBER                           and D.PRODUCT_LINK_ID = PNL.PRODUCT_ID                             and D.SIZEDEFINITION_LINK_ID = PNL.SIZEDEFINITION_ID               and D.UNIQUEITEM_LINK_ID = U.UNIQUEITEM_ID                       group by U.POOLITEM                                               ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteLineID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				countExistsScanRecordLinked += rs.getLong(3);
				// Once the state reaches ALL_OTHER it can no longer change, so the rest of the
				// loop only keeps adding the COUNTTRANS column into the scan count.
				if (hasUI == ALL_OTHER) continue;
				boolean isPoolItem = (rs.getInt(1) == 1);
				// The query groups by POOLITEM, so there are at most two rows, one per distinct
				// flag value. The first row sets the state and the second either keeps it or moves
				// it to ALL_OTHER.
				if (isPoolItem && hasUI == 0) {
					hasUI = ALL_WITH_UI;
				} else if (isPoolItem && hasUI == ALL_WITHOUT_UI_EXCEPT_ONE || !isPoolItem && hasUI == ALL_WITH_UI) {
					hasUI = ALL_OTHER;
				} else if (!isPoolItem && hasUI == 0){
					hasUI = ALL_WITHOUT_UI_EXCEPT_ONE;
				}
			}
			// The result is 0 when no scan rows were linked, 1 when all rows were pool items, 2
			// when none were, and 3 when both kinds were present.
			return List.of(countExistsScanRecordLinked > 0, hasUI);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// This default is reached only when the handler returns instead of throwing. It reports no
		// type-2 scans and state 0.
		return List.of(false, 0);
	}

	@Override
	protected void actionsAfterCreatePO(PackingNoteLine obj) throws ServerArchipelException {
		PackingNoteLine pnl = obj;
		Connection con = Transaction.getConnection();
		String sqlStatement;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// create list of delivery schemes (PackingNoteLinePerDelScheme) for pnl
		genericStoreAll(pnl.getID(), pnl.getAllDeliverySchemes());

		boolean createPnlLinePerDelScheme = false;
		try {
			// If the setting cannot be read, the error is only logged and the flag stays false, so
			// creating the line still continues.
			createPnlLinePerDelScheme = systemSettingsAndModulesMgr.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"can not create CREATEPNLLINEPERDELSCHEME");
		}

    // create list of delivery schemes NonSee (PnLinePerDelSchemeNonSee) for pnl
		if ( createPnlLinePerDelScheme) {
			genericStoreAll(pnl.getID(), pnl.getAllDeliverySchemesNonSee());
		}

		if (pnl.getPackingNoteLineSpecial()!=null) {
			pnl.getPackingNoteLineSpecial().setPackingNoteLineID(pnl.getID());
			pdPackingNoteLineSpecial.create(pnl.getPackingNoteLineSpecial());
		}

		// A bin line is synchronized with its bulk note in the same way after create and after
		// store.
		if (isBinPackingNoteLine(pnl.getID())) {
			long bulkNoteID = getBulkNoteID(pnl.getID());
			synchronizeBulkPackingNoteLineAdd(bulkNoteID, pnl);
		}

		ArrayList pnldls = pnl.getPackingNoteLineDetails();
		if (pnldls != null && !pnldls.isEmpty()) {
			Iterator itDetails = pnldls.iterator();
			while (itDetails.hasNext()) {
				PackingNoteLineDetails pnld = (PackingNoteLineDetails)itDetails.next();
				// Each detail gets its parent line set before it is created, so it can be tied to
				// this line.
				pnld.setPackingNoteLine(pnl);
				genericCreate(pnld);
			}
		}

		//create pnl cpl
		createPackingNoteLineCPLs(pnl);

		if (ABSCollectionsUtils.isNotEmpty(pnl.getPackingNoteLineNonConfList())) {
			genericStoreAll(pnl.getID(), pnl.getPackingNoteLineNonConfList());
		}

		if (!pnl.getProduct().isPack()) return;

		// Content rows are inserted only for pack products. The pack is expanded by its aggregate
		// content as of the packing note's delivery date.
		ArrayList contents = pdPackContents.getAggregateContent(pnl.getProduct().getID(), pnl.getPackingNote().getDeliveryDate());
		if (contents != null && !contents.isEmpty()) {
			// All content rows of this line share a single timestamp taken before the loop.
			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
			try {
				sqlStatement = "insert into PACKINGNOTELINECONTENT(" +
						"PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, " +
						"FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) " +
						"values (?, ?, ?, ?, ?, ?, ?) ";
				stmt = con.prepareStatement(sqlStatement);
				Iterator it = contents.iterator();
				while (it.hasNext()) {
					PackContents packContents = (PackContents)it.next();
					// One prepared statement is reused for every content row, so its parameters
					// are cleared before each row.
					stmt.clearParameters();
					stmt.setLong(1, pnl.getID());
					stmt.setLong(2, packContents.getProduct().getID());
					stmt.setLong(3, packContents.getSizeDefinition().getID());
					stmt.setLong(4, packContents.getFinishingMethod().getID());
					stmt.setDouble(5, packContents.getAmount());
					stmt.setLong(6, getSysUserID());
					stmt.setTimestamp(7, timestamp);
					stmt.execute();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(stmt);
			}
		}
	}

	public void createPackingNoteLineCPLs(PackingNoteLine pnl) throws ServerArchipelException {
		// A line with no standard delivery lines gets no CPL rows and needs no connection work.
		if (pnl.getAllStandardDeliveryLines() == null || pnl.getAllStandardDeliveryLines().isEmpty())
			return;
		Connection conn = null;
		PreparedStatement stmt = null;
		long sysUserID = 0L;
		// Every CPL row of this line is stamped with the same user and timestamp.
		Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
		StandardDeliveryLine sdl = null;
		conn = Transaction.getConnection();
		sysUserID = getSysUserID();
		try {
			stmt = conn.prepareStatement(
					"insert into packingnotelinecpl\n" +
							"  (PACKINGNOTELINE_ID, STANDARDDELIVERYLINE_ID, SYSTEMUSER_ID, TIMESTAMP)\n" +
							"\tvalues (?, ?, ?, ?)");
			Iterator it = pnl.getAllStandardDeliveryLines().iterator();
			while (it.hasNext()) {
				sdl = (StandardDeliveryLine)it.next();
				stmt.setLong(1, pnl.getID());
				stmt.setLong(2, sdl.getID());
				stmt.setLong(3, sysUserID);
				stmt.setTimestamp(4, currentTimestamp);
				stmt.execute();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
		// Pack content rows are deleted unconditionally. Non-SEE scheme rows are deleted only when
		// CREATEPNLINEPERDELSCHEME is on, which matches when actionsAfterCreatePO writes them.
		Connection con = Transaction.getConnection();
		String sqlStatement;
		PreparedStatement stmt = null;
		try {
			sqlStatement = "delete PACKINGNOTELINECONTENT where PACKINGNOTELINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.execute();

			boolean createPnlLinePerDelScheme = false;
			try {
				createPnlLinePerDelScheme = systemSettingsAndModulesMgr.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
			} catch (Exception e) {

			}
			if ( createPnlLinePerDelScheme) {
				// The first statement is closed before the variable is reused. The finally block
				// closes only the last one.
				DbUtils.close(stmt);
				stmt = con.prepareStatement("delete pnlineperdelschemenonsee where PACKINGNOTELINE_ID = ?");
				stmt.setLong(1, id);
				stmt.execute();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	protected void actionsAfterCreate(PackingNoteLine obj) throws ServerArchipelException {
		actionsAfterCreatePO(obj);
	}

	// return [0] = sum of variation amounts, [1] = lowest PackingNoteLineID
	public ArrayList createUnrelatedLoan(long packingNoteID, long invoiceHeaderID, Product product, SizeDefinition sizeDefinition) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlStatement;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			sqlStatement = "select SUM(PNL.VARIATIONAMOUNT), MIN(PNL.PACKINGNOTELINE_ID) FROM PACKINGNOTELINE PNL, INVOICELINEPRODUCT ILP, INVOICELINE IL WHERE     PNL.PACKINGNOTE_ID = ? AND     IL.INVOICEHEADER_ID = ? AND     IL.INVOICELINETYPE_ID = 1 AND     IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND     ILP.RELATEDPRODUCT = 2 AND     PNL.PRODUCT_ID = ? AND     PNL.SIZEDEFINITION_ID = ? AND     PNL.PRODUCT_ID = ILP.PRODUCT_LINK_ID AND     PNL.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID AND     PNL.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID ";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, packingNoteID);
			stmt.setLong(i++, invoiceHeaderID);
			stmt.setLong(i++, product.getID());
			stmt.setLong(i++, sizeDefinition.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				ArrayList<Long> loanValues = new ArrayList<>();
				loanValues.add(rs.getLong(1));
				loanValues.add(rs.getLong(2));
				return loanValues;
			}
			return new ArrayList<>();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return new ArrayList<>();
	}

	public ArrayList<Long> createRelatedLoan(java.sql.Date deliveryDate, long distributionPointID, long customerID,
										 long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlStatement;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			sqlStatement = "select distinct PNL.VARIATIONAMOUNT, RC.REASONCODE_ID, PN.NOTENUMBER, PNL.PACKINGNOTELINE_ID FROM PACKINGNOTE PN, INVOICEHEADER IH, PACKINGNOTELINE PNL, INVOICELINEPRODUCT ILP, INVOICELINE IL,      INVOICELINEADJUST ILA, REASONCODE RC WHERE     PN.ORIGIN = 5 AND     PN.DELIVERYDATE = ? AND     PN.DISTRIBUTIONPOINT_ID = ? AND     PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND     IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID AND     IH.DELTOCUSTOMER_LINK_ID = ? AND     IL.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID AND     IL.INVOICELINETYPE_ID = 1 AND     IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND     ILP.RELATEDPRODUCT = 1 AND     PNL.PRODUCT_ID = ? AND     PNL.SIZEDEFINITION_ID = ? AND     PNL.FINISHINGMETHOD_ID = ? AND     PNL.PRODUCT_ID = ILP.PRODUCT_LINK_ID AND     PNL.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID AND     PNL.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID AND     ILA.INVOICELINE_ID = IL.INVOICELINE_ID AND     ILA.REASONCODE_ID = RC.REASONCODE_ID AND     RC.INVENTORYTRIGGER = 3 ORDER BY PNL.PACKINGNOTELINE_ID DESC";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setDate(i++, deliveryDate);
			stmt.setLong(i++, distributionPointID);
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, productID);
			stmt.setLong(i++, sizeDefinitionID);
			stmt.setLong(i++, finishingMethodID);
			long variationAmtSum = 0;
			long lastPackingNoteNumber = 0L;
			long lastReasonCodeID = 0L;
			rs = stmt.executeQuery();
			// Rows come newest line first, so the reason code and note number are taken from the
			// highest PACKINGNOTELINE_ID. A stored 0 counts as not yet found and is replaced by
			// the next row.
			while (rs.next()) {
				// Because of DISTINCT, two lines with identical selected values are counted once.
				// PACKINGNOTELINE_ID is in the select list, so this applies per line.
				variationAmtSum += rs.getLong(1);
				if (lastReasonCodeID == 0) {
					lastReasonCodeID = rs.getLong(2);
				}
				if (lastPackingNoteNumber == 0) {
					lastPackingNoteNumber = rs.getLong(3);
				}
			}
			ArrayList<Long> loanValues = new ArrayList<>();
			loanValues.add(variationAmtSum);
			loanValues.add(lastReasonCodeID);
			loanValues.add(lastPackingNoteNumber);
			// The result is [sum of variation amounts, reason code, note number], and it is [0, 0,
			// 0] when nothing matches.
			return loanValues;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<>();
	}

	public int getQuantityPackingNoteLines(long customerID, long productID, long sizeID, long finishingID, Date startDate,
					Date endDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlStatement;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			sqlStatement = "select sum(a.deliveredamount) " +
					"from packingnoteline a, packingnote b, distributionpoint c, department d, status s where " +
					"a.packingnote_id = b.packingnote_id and " +
					"b.distributionpoint_id = c.distributionpoint_id and " +
					"c.department_id = d.department_id and " +
					"d.customer_id = ? and " +
					"b.status_id = s.status_id and " +
					"a.product_id = ? and " +
					"a.sizedefinition_id = ? and " +
					"a.finishingmethod_id = ? and " +
					"b.deliverydate >= ? and " +
					"b.deliverydate <= ? and " +
					"s.code <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finishingID);
			stmt.setDate(5, startDate);
			stmt.setDate(6, endDate);
			// Packing notes whose status code is "40" are left out of the delivered total.
			stmt.setString(7, "40");
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			// With no matching lines SUM gives NULL, and getInt reads that as 0.
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	@Override
	protected void actionsAfterStore(PackingNoteLine po) throws ServerArchipelException {
		actionsAfterStorePO(po);
	}

	@Override
	protected void actionsAfterStorePO(PackingNoteLine obj) throws ServerArchipelException {
		PackingNoteLine pnl = obj;
		// Delivered quantity is copied to the per-scheme record only when exactly one exists. With
		// several schemes the split is ambiguous, so they are left untouched.
		List lines = genericLoadAll(pnl.getID(), PackingNoteLinePerDelScheme.class);
		if (lines != null && lines.size() == 1) {
			PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme)lines.get(0);
			pnlds.setDeliveredQty(pnl.getDeliveredAmount());
			genericStore(pnlds);
		}

		boolean createPnlLinePerDelScheme = false;
		try {
			createPnlLinePerDelScheme = systemSettingsAndModulesMgr.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"can not create CREATEPNLLINEPERDELSCHEME");
		}
		// Non-SEE scheme rows are kept in sync only when the setting is on, matching when they are
		// created and removed.
		if ( createPnlLinePerDelScheme) {
			List linesNonSee = genericLoadAll(pnl.getID(), PnLinePerDelSchemeNonSee.class);
			if (linesNonSee != null && linesNonSee.size() == 1) {
				PnLinePerDelSchemeNonSee pnldsNonSee = (PnLinePerDelSchemeNonSee) linesNonSee.get(0);
				pnldsNonSee.setDeliveredQty(pnl.getDeliveredAmount());
				genericStore(pnldsNonSee);
			}
		}

		if (isBinPackingNoteLine(pnl.getID())) {
			long bulkNoteID = getBulkNoteID(pnl.getID());
			synchronizeBulkPackingNoteLineAdd(bulkNoteID, pnl);
		}
	}

	public String getDelSchemeCodeForPackingNoteLine(long customerID, long productID, long sizeID,
													 long finMethID, java.sql.Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlStatement;
		// Only the first matching product-list row is used, and no ordering is applied.
		int delayed = -1;
		long plpcID;
		String code = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ plpc.delayedevenexchange, plpc.productlistpercustomer_id from productlistpercustomer plpc where plpc.customer_id = ?       and plpc.product_id = ?       and plpc.sizedefinition_id = ?       and plpc.finishingmethod_id = ?       and plpc.dateactive <= ?       and plpc.dateinactive >= ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,customerID);
			stmt.setLong(2,productID);
			stmt.setLong(3,sizeID);
			stmt.setLong(4,finMethID);
			stmt.setDate(5,deliveryDate);
			stmt.setDate(6,deliveryDate);
			rs = stmt.executeQuery();
			if (rs.next()) {
				delayed = rs.getInt(1);
				plpcID = rs.getLong(2);
				// A nonzero delayed-even-exchange flag always yields an empty code without looking
				// at delivery lines.
				if (delayed != 0 ) {
					return "";
				}
				// The result set and statement are closed before they are reused for the
				// delivery-line query. The finally block would close only the last pair.
				rs.close();
				stmt.close();
				sqlStatement = "select t.season_id,         (select season.code from season             where season.season_id = t.season_id) season_code,        t.deliveryscheme_id,        (select ds.code from deliveryscheme ds             where ds.deliveryscheme_id = t.deliveryscheme_id) ds_code from standarddeliveryline t where t.productlistpercustomer_id = ?     and t.dateactive <= ?     and t.dateinactive >= ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1,plpcID);
				stmt.setDate(2,deliveryDate);
				stmt.setDate(3,deliveryDate);
				rs = stmt.executeQuery();
				if (rs.next()) {
					// The delivery scheme code is preferred. The season code is the fallback when
					// the scheme code is NULL, and "" is used when both are NULL.
					code = rs.getString(4);
					if (rs.wasNull()) {
						code = rs.getString(2);
						if (rs.wasNull()) {
							code = "";
						}
					}
				}
			} else {
				// fall back to the customer's product list entry for the generic size '*'
				rs.close();
				stmt.close();
				// The size ID is not bound here. The entry for size code '*' is matched instead,
				// so parameter positions shift by one compared with the first query.
				sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ plpc.delayedevenexchange, plpc.productlistpercustomer_id from productlistpercustomer plpc, sizedefinition s where plpc.customer_id = ?       and plpc.product_id = ?       and plpc.sizedefinition_id = s.sizedefinition_id and s.code = '*'       and plpc.finishingmethod_id = ?       and plpc.dateactive <= ?       and plpc.dateinactive >= ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1,customerID);
				stmt.setLong(2,productID);
				stmt.setLong(3,finMethID);
				stmt.setDate(4,deliveryDate);
				stmt.setDate(5,deliveryDate);
				rs = stmt.executeQuery();
				if (rs.next()) {
					delayed = rs.getInt(1);
					plpcID = rs.getLong(2);
					if (delayed != 0 ) {
						return "";
					}
					rs.close();
					stmt.close();
					sqlStatement = "select t.season_id,         (select season.code from season             where season.season_id = t.season_id) season_code,        t.deliveryscheme_id,        (select ds.code from deliveryscheme ds             where ds.deliveryscheme_id = t.deliveryscheme_id) ds_code from standarddeliveryline t where t.productlistpercustomer_id = ?     and t.dateactive <= ?     and t.dateinactive >= ? ";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1,plpcID);
					stmt.setDate(2,deliveryDate);
					stmt.setDate(3,deliveryDate);
					rs = stmt.executeQuery();
					if (rs.next()) {
						code = rs.getString(4);
						if (rs.wasNull()) {
							code = rs.getString(2);
							if (rs.wasNull()) {
								code = "";
							}
						}
					}
				}
			}
			// A code of "" is returned when no product-list or delivery-line row matches.
			if (code == null) {
				code = "";
			}
			return code;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return "";
	}

}
