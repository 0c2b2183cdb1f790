package obvatia.dal.delivery;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDCustomerWashPrice;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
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

import org.springframework.stereotype.Repository;

/**
 * Data access for packing note lines: loading the lines of a packing note,
 * optionally together with the customer's product list entry, and storing a line.
 */
@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

	private DeliveryService deliveryService;

	private final String LOAD_ALL = "select packingnoteline_id " +
		"   from packingnoteline " +
		" where packingnote_id = ?";
	/**
	 * The optimizer hint forces the XAK2PRODUCTLISTPERCUSTOMER index. Its six parameters are
	 * customer, product, size definition, finishing method and the delivery date twice.
	 */
	private final String stmtLoadPLPC =
		"select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ " +
			"PRODUCTLISTPERCUSTOMER_ID, CHARGEWASHESONLYFORCOG, CODEUNIQUELY, MINQTYTODELIVER, MAXQTYTODELIVER " +
			"from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
			"and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ? ";
	protected final String LOAD_FROM;

	private PDProduct pdProduct;
	private PDSizeDefinition pdSizeDefinition;
	private PDProductSize pdProductSize;
	private PDPackContents pdPackContents;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDDistributionPoint pdDistributionPoint;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDCustomerWashPrice pdCustomerWashPrice;
	private PDDeliveryScan pdDeliveryScan;
	private PDPackingNote pdPackingNote;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDPackingNoteLineSpecial pdPackingNoteLineSpecial;

	public PDPackingNoteLine() {
		super("insert into PACKINGNOTELINE " +
				"(packingnoteline_id, packingsequence, standardamount, variationamount, deliveredamount, price " +
				"\t, discount, packingnote_id, product_id, sizedefinition_id, finishingmethod_id, location " +
				"\t, remarkforpackinginstructions, systemuser_id, timestamp, tobedeliveredamount, replacementqty, autoreplacementqty " +
				"\t, updaterentqty, adjustmentreason_id, origin, putuptype, freeofchargereason_id, nochargefirstissue " +
				"\t, nochargeactiveseason, deliveredCogQty, CUSTOMCODE, CUSTOMDESCRIPTION, amount, taxgroupcode,  bundleqty, nochargefirstissuecog, scannedbundles, priceCOG, auxiliarystatus, INVOICEHEADER_ID, noDeliveryAmount,  nochargeprevrejected, nochargeprevshortage, deliveredamountnopickup, creationtimestamp, creationsystemuser_id  " +
				", stockCountQty, normStockLevel, prevDeliveredQty, prevStandardQty, deliveredExclExcessQty, heavySoilQty, qtySold, replacementLossQty, assembledQuantity  " +
				", qtyFreeCleanChange, chargereturnedfromcirc, actualDelivery, reducequantity, scannedQty, chargereturnedfromcircCOG, noDeliveryAmountCOG, noChargeGDDeliveryForPool  " +
				", noChargeGDDeliveryForPoolCOG, correctionreasoncode_id, cleanloadqty, shortpickingqty  ) values (" + getParams(63) + ")",

			"update PACKINGNOTELINE set packingsequence = ?, standardamount = ?, variationamount = ?, deliveredamount = ?,  " +
				"\tprice = ?, discount = ?, packingnote_id = ?, product_id = ?, sizedefinition_id = ?, finishingmethod_id = ?,  " +
				"\tlocation = ?, remarkforpackinginstructions = ?, systemuser_id = ?, timestamp = ?, tobedeliveredamount = ?, replacementqty = ?,  " +
				"\tautoreplacementqty = ?, updaterentqty = ?, adjustmentreason_id = ?, origin = ?, putuptype = ?, freeofchargereason_id = ?,  " +
				"\tnochargefirstissue = ?, nochargeactiveseason = ?, deliveredCogQty = ?, CUSTOMCODE = ?, CUSTOMDESCRIPTION = ?,  " +
				"amount = ?, taxgroupcode = ?, bundleqty = ?, nochargefirstissuecog = ?, scannedbundles = ?, priceCOG = ?, " +
				"INVOICEHEADER_ID = ?, noDeliveryAmount = ?, nochargeprevrejected = ?, nochargeprevshortage = ?, deliveredamountnopickup = ?, " +
				" stockCountQty = ?, normStockLevel = ?, prevDeliveredQty = ?, prevStandardQty = ?, deliveredExclExcessQty = ?, heavySoilQty = ?, " +
				" qtySold = ?, replacementLossQty = ?, assembledQuantity = ?, qtyFreeCleanChange = ?, chargereturnedfromcirc = ?, actualDelivery = ?, " +
				" reducequantity = ?, scannedQty = ?, chargereturnedfromcircCOG = ?, noDeliveryAmountCOG = ?, noChargeGDDeliveryForPool = ?, noChargeGDDeliveryForPoolCOG = ?, " +
				" correctionreasoncode_id = ?, cleanloadqty = ?, shortpickingqty = ?  " +

				" where packingnoteline_id = ?",
			"delete from PACKINGNOTELINE where packingnoteline_id = ?");
		// The column order here determines the positions read when a line is loaded.
		LOAD = "select packingnoteline_id, packingsequence, standardamount, variationamount, deliveredamount, price " +
			"\t, discount, packingnote_id, product_id, sizedefinition_id, finishingmethod_id, location " +
			"\t, remarkforpackinginstructions, systemuser_id, timestamp, tobedeliveredamount, replacementqty, autoreplacementqty " +
			"\t, updaterentqty, adjustmentreason_id, origin, putuptype, freeofchargereason_id, nochargefirstissue " +
			"\t, nochargeactiveseason, deliveredCogQty, amount, taxgroupcode, bundleqty, nochargefirstissuecog, scannedbundles, priceCOG , CUSTOMCODE, CUSTOMDESCRIPTION, INVOICEHEADER_ID, noDeliveryAmount, nochargeprevrejected, nochargeprevshortage, deliveredamountnopickup, creationtimestamp, creationsystemuser_id, stockCountQty, normStockLevel, prevDeliveredQty, prevStandardQty, deliveredExclExcessQty, " +
			" heavySoilQty, qtySold, replacementLossQty, assembledQuantity, qtyFreeCleanChange, chargereturnedfromcirc, actualDelivery, reducequantity, " +
			" scannedQty, chargereturnedfromcircCOG, noDeliveryAmountCOG, noChargeGDDeliveryForPool, noChargeGDDeliveryForPoolCOG, correctionreasoncode_id, cleanloadqty, shortpickingqty ";
		// Appended to LOAD, this restricts the query to a single line by its ID.
		LOAD_FROM = " from PACKINGNOTELINE where packingnoteline_id = ? ";
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Loads all lines of the packing note with the given ID, without product list entries.
	 */
	@Override
	public ArrayList loadAll(long parentID)
		throws ServerArchipelException {
		return loadAll(parentID, LOAD_ALL);
	}

	/**
	 * Loads the lines using a caller-supplied ID query, whose single parameter is the parent ID,
	 * without product list entries.
	 */
	public ArrayList loadAll(long parentID, String selectAll)
		throws ServerArchipelException {
		return loadAll(parentID, selectAll, false, -1, null);
	}

	/**
	 * Loads the lines of one packing note. When loadPLPC is true, each line also gets the
	 * customer's product list entry that is active on deliveryDate; otherwise customerID and
	 * deliveryDate are not used. On any exception the lines collected so far are returned rather
	 * than thrown.
	 */
	public ArrayList loadAll(long parentID, String selectAll, boolean loadPLPC, long customerID, Date deliveryDate)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null, stmtPLPC = null;
		ResultSet rs = null, rsPLPC = null;
		ArrayList pnLines = new ArrayList();
		// The "*" size definition ID is fetched once, before the loop, and reused for every
		// fallback lookup.
		long sizeStarID = pdSizeDefinition.getSizeStarID();

		try {
			// The product list statement is prepared once and re-bound for every line, even when
			// loadPLPC is false.
			stmtPLPC = con.prepareStatement(stmtLoadPLPC);
			stmtLoadAll = con.prepareStatement(selectAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			// LOAD_ALL returns only IDs, and load(pnl) then reads each line's full data with its
			// own query.
			while (rs.next()) {
				PackingNoteLine pnl = new PackingNoteLine(rs.getLong(1));
				load(pnl);
				if (loadPLPC) {
					ProductListPerCustomer plpc = null;

					int index = 1;
					stmtPLPC.setLong(index++, customerID);
					stmtPLPC.setLong(index++, pnl.getProduct().getID());
					stmtPLPC.setLong(index++, pnl.getSizeDefinition().getID());
					stmtPLPC.setLong(index++, pnl.getFinishingMethod().getID());
					// The delivery date is bound twice so that the entry must be active on that
					// date, with both DATEACTIVE and DATEINACTIVE inclusive.
					stmtPLPC.setDate(index++, deliveryDate);
					stmtPLPC.setDate(index++, deliveryDate);
					rsPLPC = stmtPLPC.executeQuery();

					// Despite its name, this flag records whether the result set is positioned on
					// a matching row, either from the exact lookup or from the fallback.
					boolean needsIncreaseIndex = true;

					// With no entry for the line's own size definition, the lookup is repeated
					// with the "*" size definition. The first result set is closed before the
					// statement is executed again.
					if (!rsPLPC.next()) {
						try { //close the resultset
							rsPLPC.close();
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
						needsIncreaseIndex = false;
						//try with the size defnition *
						index = 1;
						stmtPLPC.setLong(index++, customerID);
						stmtPLPC.setLong(index++, pnl.getProduct().getID());
						stmtPLPC.setLong(index++, sizeStarID);
						stmtPLPC.setLong(index++, pnl.getFinishingMethod().getID());
						stmtPLPC.setDate(index++, deliveryDate);
						stmtPLPC.setDate(index++, deliveryDate);
						rsPLPC = stmtPLPC.executeQuery();

						if (!rsPLPC.next()) {
							needsIncreaseIndex = false;
						} else {
							needsIncreaseIndex = true;
						}
					}
					if (needsIncreaseIndex) {
						plpc = new ProductListPerCustomer(rsPLPC.getLong(1));
						plpc.setChargeWashesOnlyForCOG(rsPLPC.getInt(2));
						// Only the exact string "Y" counts as true. NULL or any other value gives
						// false.
						plpc.setCodeUniquely("Y".equals(rsPLPC.getString(3)));
						// A NULL minimum or maximum quantity is stored as -1, so -1 must be read
						// as "no limit set" and not as a real quantity.
						int res = rsPLPC.getInt(4);
						if (rsPLPC.wasNull()) {
							plpc.setMinQtyToDeliver(-1);
						} else {
							plpc.setMinQtyToDeliver(res);
						}
						res = rsPLPC.getInt(5);
						if (rsPLPC.wasNull()) {
							plpc.setMaxQtyToDeliver(-1);
						} else {
							plpc.setMaxQtyToDeliver(res);
						}
					}
					// This runs whether or not a row was found, so the result set from the last
					// lookup is always closed before the next line is processed.
					try { //close the resultset
						rsPLPC.close();
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
					// The line gets null when neither the exact size nor the "*" size produced an
					// entry.
					pnl.setProductListPerCustomer(plpc);
				}
				pnLines.add(pnl);
			}
			return pnLines;
		} catch (Exception e) {
			// The exception is handled here and not propagated, so callers cannot tell a partial
			// list from a complete one.
			ExceptionHandlerServer.handle(e);
			return pnLines;
		} finally {
			try {
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
				DbUtils.close(rs);
				if (stmtPLPC != null) {
					stmtPLPC.close();
				}
				// rsPLPC may already have been closed in the loop. This catches the case where an
				// exception left it open.
				if (rsPLPC != null) {
					rsPLPC.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, PackingNoteLine po, long sysUserID)
		throws SQLException {
		PackingNoteLine packingNoteLine = (PackingNoteLine) po;

		// Parameters are bound in the exact order of the update statement's SET list, with the
		// line ID bound last for its where clause. Adding, removing or moving a column means
		// changing this sequence and the statement together, or every later value lands in the
		// wrong column.
		int index = 1;
		stmt.setInt(index++, packingNoteLine.getPackingSequence());
		stmt.setInt(index++, packingNoteLine.getStandardAmount());
		stmt.setInt(index++, packingNoteLine.getVariationAmount());
		stmt.setInt(index++, packingNoteLine.getDeliveredAmount());
		// A null price is written as SQL NULL, not 0, and priceCOG below is handled the same way.
		if (packingNoteLine.getPrice() != null) {
			stmt.setDouble(index++, packingNoteLine.getPrice());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setByte(index++, packingNoteLine.getDiscount());
		// The parent packing note comes from the parentID argument, not from the line object
		// itself.
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, packingNoteLine.getProduct().getID());
		stmt.setLong(index++, packingNoteLine.getSizeDefinition().getID());
		stmt.setLong(index++, packingNoteLine.getFinishingMethod().getID());
		stmt.setString(index++, packingNoteLine.getLocation());
		stmt.setString(index++, packingNoteLine.getRemarkForPackingInstructions());
		stmt.setLong(index++, sysUserID);
		// The modification timestamp comes from the application server's clock at the time of the
		// store, not from any value held on the line.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, packingNoteLine.getToBeDeliveredAmount());
		stmt.setInt(index++, packingNoteLine.getReplacementQty());
		stmt.setInt(index++, packingNoteLine.getAutoReplacementQty());
		stmt.setInt(index++, packingNoteLine.getUpdateRentQty());
		// An optional reference that is absent becomes NULL. Otherwise its ID is stored. The
		// free-of-charge reason, invoice header and correction reason code below follow the same
		// rule.
		if (packingNoteLine.getAdjustmentReason() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, packingNoteLine.getAdjustmentReason().getID());
		}
		stmt.setLong(index++, packingNoteLine.getOrigin());
		stmt.setLong(index++, packingNoteLine.getPutUpType());
		if (packingNoteLine.getFreeOfChargeReason() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, packingNoteLine.getFreeOfChargeReason().getID());
		}
		stmt.setInt(index++, packingNoteLine.getNoChargeFirstIssue());
		stmt.setInt(index++, packingNoteLine.getNoChargeActiveSeason());
		stmt.setInt(index++, packingNoteLine.getDeliveredCogQty());
		// Custom code and description are bound as NULL of type CHAR when absent.
		if (packingNoteLine.getCustomCode() == null) {
			stmt.setNull(index++, Types.CHAR);
		} else {
			stmt.setString(index++, packingNoteLine.getCustomCode());
		}
		if (packingNoteLine.getCustomDesc() == null) {
			stmt.setNull(index++, Types.CHAR);
		} else {
			stmt.setString(index++, packingNoteLine.getCustomDesc());
		}
		stmt.setDouble(index++, packingNoteLine.getAmount());
		stmt.setString(index++, packingNoteLine.getTaxGroupCode());
		stmt.setInt(index++, packingNoteLine.getBundleQty());
		stmt.setInt(index++, packingNoteLine.getNoChargeFirstIssueCog());
		stmt.setLong(index++, packingNoteLine.getScannedBundles());
		if (packingNoteLine.getPriceCOG() != null) {
			stmt.setDouble(index++, packingNoteLine.getPriceCOG());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (packingNoteLine.getInvoiceHeader() != null) {
			stmt.setLong(index++, packingNoteLine.getInvoiceHeader().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setInt(index++, packingNoteLine.getNoDeliveryAmount());
		stmt.setInt(index++, packingNoteLine.getNoChargePrevRejected());
		stmt.setInt(index++, packingNoteLine.getNoChargePrevShortage());
		stmt.setInt(index++, packingNoteLine.getDeliveredAmountNoPickup());
		stmt.setInt(index++, packingNoteLine.getStockCountQty());
		stmt.setInt(index++, packingNoteLine.getNormStockLevel());
		stmt.setInt(index++, packingNoteLine.getPrevDeliveredQty());
		stmt.setInt(index++, packingNoteLine.getPrevStandardQty());
		stmt.setInt(index++, packingNoteLine.getDeliveredExclExcessQty());
		stmt.setInt(index++, packingNoteLine.getHeavySoilQty());
		stmt.setInt(index++, packingNoteLine.getQtySold());
		stmt.setInt(index++, packingNoteLine.getReplacementLossQty());
		stmt.setInt(index++, packingNoteLine.getAssembledQuantity());
		stmt.setInt(index++, packingNoteLine.getQtyFreeCleanChange());
		stmt.setInt(index++, packingNoteLine.getChargeReturnFromCirc());
		stmt.setInt(index++, packingNoteLine.getActualDelivery());
		stmt.setInt(index++, packingNoteLine.getReduceQuantity());
		stmt.setInt(index++, packingNoteLine.getScannedQty());
		stmt.setInt(index++, packingNoteLine.getChargeReturnFromCircCOG());
		stmt.setInt(index++, packingNoteLine.getNoDeliveryAmountCOG());

		stmt.setInt(index++, packingNoteLine.getNoChargeGDDeliveryForPool());
		stmt.setInt(index++, packingNoteLine.getNoChargeGDDeliveryForPoolCOG());

		if (packingNoteLine.getCorrectionReasonCode() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, packingNoteLine.getCorrectionReasonCode().getID());
		}
		stmt.setInt(index++, packingNoteLine.getCleanLoadQty());
		stmt.setInt(index++, packingNoteLine.getShortPickingQty());
		// This binds the where clause and must stay the last parameter.
		stmt.setLong(index++, po.getID());

		// A zero row count is turned into an SQLException with vendor code 1403, so a caller never
		// mistakes an update that matched no line for a successful store.
		int rows = stmt.executeUpdate();
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}
	}
}
