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
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTONumber;
import obvatia.util.SelectionCriteria;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.util.ABSDateUtils;
import java.time.LocalDate;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.PackContents;
import java.util.Iterator;
import obvatia.bl.ABSModules;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNoteLineDetails;
import obvatia.util.ABSCollectionsUtils;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.Language;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.delivery.ExportPDSProcedure;
import java.io.BufferedWriter;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.WeighingCategory;
import obvatia.util.ABSNumberUtils;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.dal.PersistenceDelegate;
import java.util.Collections;
import obvatia.bl.delivery.ExchangeCartCycle;
import java.sql.CallableStatement;
import obvatia.dto.pa.PAPackingNoteLineDTO;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.WorkOrder;
import obvatia.dto.bpa.StockQuantityForType4DTO;
import obvatia.dto.inwatec.DTOPackingNoteLine;
import obvatia.rest.client.entities.FinishingMethodResource;
import obvatia.rest.client.entities.PackingNoteProductResponse;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.entities.SizeDefinitionResource;
import obvatia.bl.delivery.PackingNoteLineNonConf;
import obvatia.callback.CallbackObject;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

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

					// Whether the result set is positioned on a matching row, either from the exact
					// lookup or from the fallback.
					boolean plpcFound = true;

					// With no entry for the line's own size definition, the lookup is repeated
					// with the "*" size definition. The first result set is closed before the
					// statement is executed again.
					if (!rsPLPC.next()) {
						try { //close the resultset
							rsPLPC.close();
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
						plpcFound = false;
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
							plpcFound = false;
						} else {
							plpcFound = true;
						}
					}
					if (plpcFound) {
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
		PackingNoteLine packingNoteLine = po;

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

    @Override
    public ArrayList getCollection(SelectionCriteria sc)
    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtPLPC = null;
        ResultSet rsPLPC = null;
        Date pnDate = null;
        long customerID = -1;
        boolean loadProductSizePackAmount = false;
        boolean hasPackingNoteLineDetails = false;
        boolean loadWashPriceTypeInfo = false;
        boolean fromDeliveryNote = false;
        boolean isSortingFixed = false;
        // Size used as a wildcard when the customer has no contract for the line's exact size
        // definition.
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        ArrayList al = null;
        boolean loadPLPC = false;
        if (sc != null) {
        	// loadPLPC requests the customer's contract for each line
            SelectionCriteria.ConditionObject co = sc.getConditionForField("loadPLPC");
            if (co != null) {
            	loadPLPC = true;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("customerID");
            if (co != null) {
            	customerID = ((Long)co.getValue()).longValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("pnDate");
            if (co != null) {
            	pnDate = (Date)co.getValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("load_product_size");
            if (co != null) {
            	loadProductSizePackAmount = true;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("hasPackingNoteLineDetails");
            if (co != null) {
            	hasPackingNoteLineDetails = true;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("loadWashPriceTypeInfo");
            if (co != null) {
            	loadWashPriceTypeInfo = true;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("fromDeliveryNote");
            if (co != null) {
            	fromDeliveryNote = true;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("isSortingFixed");
            if (co != null) {
            	isSortingFixed = true;
                sc.removeCondition(co);
            }
        }
        try {  
            if (loadPLPC) {
            	// a prepared statement used to look up the customer's active contract for each line
            	stmtPLPC = con.prepareStatement("select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ PRODUCTLISTPERCUSTOMER_ID, CHARGEWASHESONLYFORCOG, CODEUNIQUELY, MINQTYTODELIVER, MAXQTYTODELIVER" +
                        " from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ? ");
            }
            // Read order in the loop must follow this column order exactly, because values are
            // fetched by a running index. SEQUENCENUMBER falls back to 0 when the product has no
            // ProductSize row for that size definition.
            String sqlStatement = "SELECT A.PACKINGNOTELINE_ID, A.PACKINGNOTE_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID, A.PACKINGSEQUENCE, A.STANDARDAMOUNT, A.VARIATIONAMOUNT, A.DELIVEREDAMOUNT, A.PRICE, A.DISCOUNT, A.LOCATION, A.REMARKFORPACKINGINSTRUCTIONS, A.SYSTEMUSER_ID, A.TIMESTAMP, A.TOBEDELIVEREDAMOUNT, A.UPDATERENTQTY, A.ADJUSTMENTREASON_ID, A.ORIGIN, A.PUTUPTYPE, A.FREEOFCHARGEREASON_ID,A.NOCHARGEFIRSTISSUE,A.NOCHARGEACTIVESEASON,A.DELIVEREDCOGQTY, AMOUNT, TAXGROUPCODE, A.CUSTOMCODE, A.CUSTOMDESCRIPTION, A.REPLACEMENTQTY, A.AUTOREPLACEMENTQTY, A.BUNDLEQTY, A.NOCHARGEFIRSTISSUECOG , A.SCANNEDBUNDLES, A.PRICECOG, A.INVOICEHEADER_ID, nvl((select PS.SEQUENCENUMBER from PRODUCTSIZE PS\n" +
            		"       where PS.PRODUCT_ID = P.PRODUCT_ID \n" +
            		"       and PS.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID),0) SEQUENCENUMBER, A.NODELIVERYAMOUNT, A.NOCHARGEPREVREJECTED, A.NOCHARGEPREVSHORTAGE, A.CREATIONTIMESTAMP, A.CREATIONSYSTEMUSER_ID , A.stockCountQty, A.normStockLevel, A.prevDeliveredQty, A.prevStandardQty, A.deliveredExclExcessQty, A.heavySoilQty , A.QTYSOLD, A.REPLACEMENTLOSSQTY, A.assembledQuantity, A.qtyFreeCleanChange, PG.CODE, A.chargereturnedfromcirc, A.actualDelivery , A.SCANNEDQTY, A.NODELIVERYAMOUNTCOG, A.NOCHARGEGDDELIVERYFORPOOL, A.NOCHARGEGDDELIVERYFORPOOLCOG "
                + (hasPackingNoteLineDetails ? 
                		", case (select  count(1) from PACKINGNOTELINEDETAILS where PACKINGNOTELINE_ID = A.PACKINGNOTELINE_ID)\n" +
							"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhen 0 then 'N'\n" +
                			"                    \t\t\t\t\t\telse 'Y' end\n" : " ");
            // Exactly one extra column is appended either way. From a delivery note it is the
            // summed rental quantity adjustments up to the delivery date (0 when there are none);
            // otherwise it is the correction reason code.
            if (fromDeliveryNote) {
            	sqlStatement = sqlStatement + ", (select (coalesce(sum(RQA.QUANTITY), 0))" + 
            		" from RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD\n" +
            		"            where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
            		"                  and PLPD.DISTRIBUTIONPOINT_ID = N.DISTRIBUTIONPOINT_ID\n" +
            		"                  and PLPD.PRODUCT_ID = A.PRODUCT_ID and PLPD.SIZEDEFINITION_ID = A.SIZEDEFINITION_ID and PLPD.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID\n" +
            		"                  and RQA.ADJUSTMENTDATE <= N.DELIVERYDATE) CIRCINVENTORY ";
            } else {
            	sqlStatement = sqlStatement + ", A.CORRECTIONREASONCODE_ID ";
            }
            sqlStatement = sqlStatement + "from PACKINGNOTELINE A, PRODUCT P, PRODUCTGROUP PG, SIZEDEFINITION S, FINISHINGMETHOD F, PACKINGNOTE N where A.PRODUCT_ID = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and A.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID and A.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID and A.PACKINGNOTE_ID = N.PACKINGNOTE_ID ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // Bind variables are only present when the criteria produced a where clause, which
                // is why binding below is tied to the same check.
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }
            if (isSortingFixed) {
                // SEQUENCENUMBER is the alias of the subquery above, so the size order within a
                // product follows the ProductSize sequence.
                sqlStatement += " order by A.PACKINGSEQUENCE, P.CODE, SEQUENCENUMBER";
            }
            // send the statement to the database
            stmt = con.prepareStatement(sqlStatement);
            // perform variable binding
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            // return the values from the query
            rs = stmt.executeQuery();
            // initiate the arraylist; we don't know yet how many objects will return from the db
            al = new ArrayList();
            while (rs.next()) {
                int idx = 1;
                PackingNoteLine packingNoteLine = new PackingNoteLine(rs.getLong(idx++));
                packingNoteLine.setPackingNote(new PackingNote(rs.getLong(idx++)));
                packingNoteLine.setProduct(new Product(rs.getLong(idx++)));
                packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                packingNoteLine.setPackingSequence(rs.getInt(idx++));
                packingNoteLine.setStandardAmount(rs.getInt(idx++));
                packingNoteLine.setVariationAmount(rs.getInt(idx++));
                packingNoteLine.setDeliveredAmount(rs.getInt(idx++));
                double price = rs.getDouble(idx++);
                // A stored price of 0 leaves the line's own default in place instead of
                // overwriting it with zero.
                if (price != 0)
                    packingNoteLine.setPrice(price);
                packingNoteLine.setDiscount(rs.getByte(idx++));
                packingNoteLine.setLocation(rs.getString(idx++));
                packingNoteLine.setRemarkForPackingInstructions(rs.getString(idx++));
                packingNoteLine.setSystemUserID(rs.getLong(idx++));
                packingNoteLine.setTimestamp(rs.getTimestamp(idx++));
                packingNoteLine.setToBeDeliveredAmount(rs.getInt(idx++));
                packingNoteLine.setUpdateRentQty(rs.getInt(idx++));
                long id = rs.getLong(idx++);
                // wasNull is checked because getLong returns 0 for NULL; a missing reason stays
                // null rather than becoming a ReasonCode with ID 0.
                if (!rs.wasNull()) {
                    packingNoteLine.setAdjustmentReason(new ReasonCode(id));
                }
                packingNoteLine.setOrigin(rs.getInt(idx++));
                packingNoteLine.setPutUpType(rs.getInt(idx++));
                long id21 = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    packingNoteLine.setFreeOfChargeReason(new ReasonCode(id21));
                }
                packingNoteLine.setNoChargeFirstIssue(rs.getInt(idx++));
                packingNoteLine.setNoChargeActiveSeason(rs.getInt(idx++));
                packingNoteLine.setDeliveredCogQty(rs.getInt(idx++));
                packingNoteLine.setAmount(rs.getDouble(idx++));
                packingNoteLine.setTaxGroupCode(rs.getString(idx++));
                packingNoteLine.setCustomCode(rs.getString(idx++));
                packingNoteLine.setCustomDesc(rs.getString(idx++));
                packingNoteLine.setReplacementQty(rs.getInt(idx++));
                packingNoteLine.setAutoReplacementQty(rs.getInt(idx++));
                packingNoteLine.setBundleQty(rs.getInt(idx++));
                packingNoteLine.setNoChargeFirstIssueCog(rs.getInt(idx++));
                // These lookups run between column reads; they do not touch rs, so the running
                // index stays valid.
                genericLoadInfo(packingNoteLine.getProduct());
                genericLoadInfo(packingNoteLine.getSizeDefinition());
                genericLoadInfo(packingNoteLine.getFinishingMethod());
                if (packingNoteLine.getFreeOfChargeReason() != null) {
                    genericLoadInfo(packingNoteLine.getFreeOfChargeReason());
                }
                packingNoteLine.setAllDeliverySchemes(genericLoadAll(packingNoteLine.getID(), PackingNoteLinePerDelScheme.class));
                packingNoteLine.setAllDeliverySchemesNonSee(genericLoadAll(packingNoteLine.getID(), PnLinePerDelSchemeNonSee.class));
                packingNoteLine.setScannedBundles(rs.getLong(idx++));
                double priceCOG = rs.getDouble(idx++);
                if (!rs.wasNull()) {
                    packingNoteLine.setPriceCOG(priceCOG);
                }
                long ihID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    packingNoteLine.setInvoiceHeader(getMinInvoiceHeaderInfo(ihID));
                }
                // load the ProductSize record for the product-sizedefinition combination
                ProductSize ps = new ProductSize();
                ps.setProduct(packingNoteLine.getProduct());
                ps.setSequenceNumber(rs.getShort(idx++));
                if (loadProductSizePackAmount) {
                	int packAmount = pdProductSize.getBundleSize(packingNoteLine.getProduct().getID(), packingNoteLine.getSizeDefinition().getID());
                	ps.setPackingAmount(packAmount);
                }
                ArrayList psa = new ArrayList();
                psa.add(ps);
                packingNoteLine.getProduct().setAllProductSizes(psa);
                packingNoteLine.setNoDeliveryAmount(rs.getInt(idx++));
                packingNoteLine.setNoChargePrevRejected(rs.getInt(idx++));
                packingNoteLine.setNoChargePrevShortage(rs.getInt(idx++));
                packingNoteLine.setCreationTimestamp(rs.getTimestamp(idx++));
                packingNoteLine.setCreationSystemUserId(rs.getLong(idx++));
                packingNoteLine.setStockCountQty(rs.getInt(idx++));
                packingNoteLine.setNormStockLevel(rs.getInt(idx++));
                packingNoteLine.setPrevDeliveredQty(rs.getInt(idx++));
                packingNoteLine.setPrevStandardQty(rs.getInt(idx++));
                packingNoteLine.setDeliveredExclExcessQty(rs.getInt(idx++));
                packingNoteLine.setHeavySoilQty(rs.getInt(idx++));
                packingNoteLine.setQtySold(rs.getInt(idx++));
                packingNoteLine.setReplacementLossQty(rs.getInt(idx++));
                packingNoteLine.setAssembledQuantity(rs.getInt(idx++));
                packingNoteLine.setQtyFreeCleanChange(rs.getInt(idx++));
                packingNoteLine.getProduct().setProductGroup(new ProductGroup());
                packingNoteLine.getProduct().getProductGroup().setCode(rs.getString(idx++));
                packingNoteLine.setChargeReturnFromCirc(rs.getInt(idx++));
                packingNoteLine.setActualDelivery(rs.getInt(idx++));
                packingNoteLine.setScannedQty(rs.getInt(idx++));
                packingNoteLine.setNoDeliveryAmountCOG(rs.getInt(idx++));
                int noChargeGDForPool = rs.getInt(idx++);
                // Left unset when the column is NULL, so the line keeps its default rather than 0.
                if (!rs.wasNull())
                	packingNoteLine.setNoChargeGDDeliveryForPool(noChargeGDForPool);
                int noChargeGDForPoolCOG = rs.getInt(idx++);
                if (!rs.wasNull())
                	packingNoteLine.setNoChargeGDDeliveryForPoolCOG(noChargeGDForPoolCOG);
                if (hasCustomerPackingNote())
                	packingNoteLine.setSameBundleQtyOnAllLinkedNotes(sameBundleQtyOnAllLinkedNotes(packingNoteLine));
                // This must be read before the delivery-note column, because that is the order in
                // which both were appended to the select.
                if (hasPackingNoteLineDetails)
                	packingNoteLine.setHasPackingNoteLineDetails("Y".equals(rs.getString(idx++)));
                if (fromDeliveryNote) {
                	// The DTONumber ID is -1 because the value is an aggregate and has no row of
                	// its own.
                	packingNoteLine.setDtoRQA(new DTONumber(-1L, rs.getInt(idx++)));
                } else {
                	long idRC = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                    	packingNoteLine.setCorrectionReasonCode(new ReasonCode(idRC));
                    	genericLoadInfo(packingNoteLine.getCorrectionReasonCode());
                    }
                }
                // Looks up the contract active on the packing note date. The exact size definition
                // is tried first, then the star size. When several contracts match, only the first
                // row is used.
                if (loadPLPC) {
                    // determine customer's open contract for the product
                    ProductListPerCustomer plpc = null;
                    int index = 1;
                    stmtPLPC.setLong(index++, customerID);
                    stmtPLPC.setLong(index++, packingNoteLine.getProduct().getID());
                    stmtPLPC.setLong(index++, packingNoteLine.getSizeDefinition().getID());
                    stmtPLPC.setLong(index++, packingNoteLine.getFinishingMethod().getID());
                    stmtPLPC.setDate(index++, pnDate);
                    stmtPLPC.setDate(index, pnDate);
                    rsPLPC = stmtPLPC.executeQuery();
                    // if there are more than one contracts found then use the first one
                    boolean oneRecordFound = true;
                    // The first result set is closed before the statement is executed again with
                    // the star size.
                    if (!rsPLPC.next()) {
                    	DbUtils.close(rsPLPC);
                        // no contracts found with the sizedefinition sent; search with the star one
                        index = 1;
                        stmtPLPC.setLong(index++, customerID); // customerID
                        stmtPLPC.setLong(index++, packingNoteLine.getProduct().getID()); // product_id
                        stmtPLPC.setLong(index++, sizeStarID); // sizedefinition_id
                        stmtPLPC.setLong(index++, packingNoteLine.getFinishingMethod().getID());
                        stmtPLPC.setDate(index++, pnDate);
                        stmtPLPC.setDate(index, pnDate);
                        rsPLPC = stmtPLPC.executeQuery();
                        oneRecordFound = rsPLPC.next();
                    }
                    if (oneRecordFound) {
                        // get contract id
                        plpc = new ProductListPerCustomer(rsPLPC.getLong(1));
                        plpc.setChargeWashesOnlyForCOG(rsPLPC.getInt(2));
                        plpc.setCodeUniquely("Y".equals(rsPLPC.getString(3)));
                        // A NULL minimum or maximum is stored as -1, so callers can tell "no
                        // limit" apart from a limit of 0.
                        int res = rsPLPC.getInt(4);
                        if (rsPLPC.wasNull())
                        	plpc.setMinQtyToDeliver(-1);
                        else
                        	plpc.setMinQtyToDeliver(res);
                        res = rsPLPC.getInt(5);
                        if (rsPLPC.wasNull())
                        	plpc.setMaxQtyToDeliver(-1);
                        else
                        	plpc.setMaxQtyToDeliver(res);
                    }
                    packingNoteLine.setProductListPerCustomer(plpc);
                    // The wash price check is only possible once a contract has been found; 1
                    // marks the line as charged for washes and 0 as not charged.
                    if (loadWashPriceTypeInfo && plpc != null) {
                    	// determine if washes are charged on the product
                    	packingNoteLine.setPnlIdForPACK(pdCustomerWashPrice.isWashPriceType(plpc.getID(), 1, 
                    			packingNoteLine.getProduct().getID(), packingNoteLine.getSizeDefinition().getID(), packingNoteLine.getFinishingMethod().getID()) ? 1L : 0L);
                    }
                }
                // price must be retrieved from contract if any
                ArrayList prices = null;
                // Contract prices override the prices read from the line: index 0 is the COG price
                // and index 1 is the normal price. When the contract returns no prices, the stored
                // values remain.
                if (packingNoteLine.getProductListPerCustomer() != null) {
                    prices = pdProductListPerCustomer.getPrices(packingNoteLine.getProductListPerCustomer().getID(), packingNoteLine.getProduct().getID(), packingNoteLine.getSizeDefinition().getID(), packingNoteLine.getFinishingMethod().getID(), pnDate);
                    if (prices != null && !prices.isEmpty()) {
                    	// if contract's cog price equals to 0 then cog_price should be 0
                        packingNoteLine.setPriceCOG(((Double) prices.get(0)).doubleValue());
                        packingNoteLine.setPrice(((Double) prices.get(1)).doubleValue());
                    }
                }
                if (!al.add(packingNoteLine)) {
                    return al;
                }
                // The per-line contract result set is closed here so that the next line's lookup
                // starts clean. The finally block closes the last one and the statement.
                DbUtils.close(rsPLPC);
            }
            return al;
        } catch (SQLException e) {
            // After the handler returns, whatever lines have been collected so far are returned;
            // this is null if the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rsPLPC, stmtPLPC);
        }
    }
 
    /**
     * Loads the line itself, without the delivery-note adjustment sum, and then its details.
     */
    @Override
    public void load(PackingNoteLine po)
    throws ServerArchipelException {
        loadInfoGeneric(po, false);
        loadDetails(po); 
    }

    /**
     * Same as loading the line's own fields, but the rental quantity adjustment sum is always
     * computed.
     */
    public void loadInfoFromDeliveryNoteDialog(PersistentObject po) throws ServerArchipelException {
    	loadInfoGeneric(po, true);
    }

    @Override
	public void loadInfo(PreparedStatement stmt, PackingNoteLine po) throws Exception {
		loadInfoGeneric(po, false);
	}
	
    /**
     * Fills the given object from a single row selected by its ID. The extra column is either the
     * constant 0 or the summed rental quantity adjustments for the line's product, size and
     * finishing method at the packing note's distribution point, up to its delivery date.
     */
    private void loadInfoGeneric(PersistentObject po, boolean fromDeliveryNote)
    throws ServerArchipelException {
        PackingNoteLine packingNoteLine = (PackingNoteLine) po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isAllowDelvarWithoutRQA = true;
        try {
        	// If the setting cannot be read, the value falls back to true, so outside the
        	// delivery-note dialog the sum is skipped and 0 is selected.
        	isAllowDelvarWithoutRQA = systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWDELVARWITHOUTRQA");
        } catch (Exception ex) {
        	isAllowDelvarWithoutRQA = true;
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        // The sum is computed only when the dialog asks for it or when the setting disallows
        // variations without adjustments. The select expression is placed between LOAD and
        // LOAD_FROM, so mapRSToPackingNoteLine has to expect this column at that position.
        String sumRQASelect = ", " + (isAllowDelvarWithoutRQA && !fromDeliveryNote ? "0" : " (select nvl(sum(RQA.QUANTITY), 0)\n"+ 
		"          from RENTALQTYADJUSTMENT RQA, productlistperdistribpoint pldp,\n"+
		"          packingnote pnRQA\n"+
		"         where rqa.productlistperdistribpoint_id =\n"+
		"               pldp.productlistperdistribpoint_id\n" +
		"           and pldp.DISTRIBUTIONPOINT_ID = pnrqa.distributionpoint_id\n" +
		"           and pldp.PRODUCT_ID = PACKINGNOTELINE.product_id\n" +
		"           and pldp.SIZEDEFINITION_ID = PACKINGNOTELINE.sizedefinition_id\n" +
		"           and pldp.FINISHINGMETHOD_ID = PACKINGNOTELINE.finishingmethod_id\n" +
		"           and RQA.ADJUSTMENTDATE <= pnrqa.deliverydate\n" +
		"           and PACKINGNOTELINE.packingnote_id=pnrqa.packingnote_id\n" +
		"           )");
        try {
            stmt = con.prepareStatement(LOAD + sumRQASelect + LOAD_FROM);
            int idx = 1;
            // The line ID is the only bind variable in the assembled statement.
            stmt.setLong(idx++, packingNoteLine.getID());
            rs = stmt.executeQuery();
            // With no row, an SQLException carrying vendor code 1403 is raised, so the missing
            // record goes through the same handler as database errors and the object is left
            // unfilled.
            if (!rs.next()) {
                // 1403: no data found
                throw new SQLException("", "", 1403);
            }
            mapRSToPackingNoteLine(packingNoteLine, rs);
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Fills in the referenced objects of a line already read; the product group is swapped for the
	 * copy in cache 0 when one is there, so lines share one instance.
	 */
	@Override
	public void loadDetails(PackingNoteLine packingNoteLine) throws ServerArchipelException {

		genericLoadInfo(packingNoteLine.getProduct());
		
		// Loading the product first ensures its product group reference is present before the
		// cache lookup.
		if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).isCached(packingNoteLine.getProduct().getProductGroup())) {
			ProductGroup prg = (ProductGroup) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).get(packingNoteLine.getProduct().getProductGroup());
			packingNoteLine.getProduct().setProductGroup(prg);
		}

		// Refresh the cached product so it holds the loaded product group
		if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).isCached(packingNoteLine.getProduct())) {
			ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).removeFromCache(packingNoteLine.getProduct());
			ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).addToCache(packingNoteLine.getProduct());
		}
		// Size definition and finishing method are loaded unconditionally, so a line must always
		// carry both.
		genericLoadInfo(packingNoteLine.getSizeDefinition());
		genericLoadInfo(packingNoteLine.getFinishingMethod());
		// Both delivery-scheme lists are loaded by this line's id, so the id must already be set.
		packingNoteLine.setAllDeliverySchemes(genericLoadAll(packingNoteLine.getID(), PackingNoteLinePerDelScheme.class));
		packingNoteLine.setAllDeliverySchemesNonSee(genericLoadAll(packingNoteLine.getID(), PnLinePerDelSchemeNonSee.class));
		if (packingNoteLine.getFreeOfChargeReason() != null) {
			genericLoadInfo(packingNoteLine.getFreeOfChargeReason());
		}

		if (packingNoteLine.getInvoiceHeader() != null) {
			// Only a minimal invoice header is loaded, replacing the reference object held by the
			// line.
			packingNoteLine.setInvoiceHeader(getMinInvoiceHeaderInfo(packingNoteLine.getInvoiceHeader().getID()));

		}
		if (packingNoteLine.getCorrectionReasonCode() != null) {
			genericLoadInfo(packingNoteLine.getCorrectionReasonCode());

		}
	}
	
	
	
	@Override
	public long create(PreparedStatement stmt, long parentID, PackingNoteLine po, long sysUserID) throws SQLException {
		PackingNoteLine packingNoteLine = po;
		long id = 0;
		try {
			// The new key is taken before any binding so the same id can be written to the first
			// column, stored on the line and returned to the caller.
			id = getTableNextID(Transaction.getConnection(), "PACKINGNOTELINE");
		} catch (Exception ex) {

			// Any failure to obtain the key surfaces as an SQLException with a localized message,
			// so the caller sees one exception type for the whole insert.
			throw new SQLException(getResourceBundle("DeliveryNote_Res").getString("msgFail_to_get_nextID"), ex);
		}
		// Parameters bind strictly by position, so every setter below must stay in the column
		// order of the insert statement behind stmt; adding, removing or reordering one shifts
		// every later column.
		int idx = 1;
		stmt.setLong(idx++, id);
		// The id is set on the line before execute, so the line keeps it even if the insert later
		// fails.
		po.setID(id);

		stmt.setInt(idx++, packingNoteLine.getPackingSequence());
		stmt.setInt(idx++, packingNoteLine.getStandardAmount());
		stmt.setInt(idx++, packingNoteLine.getVariationAmount());
		stmt.setInt(idx++, packingNoteLine.getDeliveredAmount());

		// A null price is written as SQL NULL, not 0, keeping "no price" distinct from a zero
		// price; the COG price below follows the same rule.
		if (packingNoteLine.getPrice() != null) {
			stmt.setDouble(idx++, packingNoteLine.getPrice());

		} else {
			stmt.setNull(idx++, Types.NUMERIC);

		}

		stmt.setByte(idx++, packingNoteLine.getDiscount());
		stmt.setLong(idx++, parentID);

		stmt.setLong(idx++, packingNoteLine.getProduct().getID());
		stmt.setLong(idx++, packingNoteLine.getSizeDefinition().getID());
		stmt.setLong(idx++, packingNoteLine.getFinishingMethod().getID());
		stmt.setString(idx++, packingNoteLine.getLocation());
		stmt.setString(idx++, packingNoteLine.getRemarkForPackingInstructions());
		stmt.setLong(idx++, sysUserID);
		// The creation time and the modification time below are each read from the clock
		// separately, so the two stored stamps may differ slightly.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

		stmt.setInt(idx++, packingNoteLine.getToBeDeliveredAmount());
		stmt.setInt(idx++, packingNoteLine.getReplacementQty());
		stmt.setInt(idx++, packingNoteLine.getAutoReplacementQty());
		stmt.setInt(idx++, packingNoteLine.getUpdateRentQty());
		// The optional references (adjustment reason, free-of-charge reason, invoice header,
		// correction reason) are stored by id, or as NULL when absent.
		if (packingNoteLine.getAdjustmentReason() == null) {
			stmt.setNull(idx++, Types.NUMERIC);

		} else {
			stmt.setLong(idx++, packingNoteLine.getAdjustmentReason().getID());

		}
		stmt.setInt(idx++, packingNoteLine.getOrigin());
		stmt.setInt(idx++, packingNoteLine.getPutUpType());

		if (packingNoteLine.getFreeOfChargeReason() == null) {
			stmt.setNull(idx++, Types.NUMERIC);

		} else {
			stmt.setLong(idx++, packingNoteLine.getFreeOfChargeReason().getID());
		}

		stmt.setInt(idx++, packingNoteLine.getNoChargeFirstIssue());
		stmt.setInt(idx++, packingNoteLine.getNoChargeActiveSeason());
		stmt.setInt(idx++, packingNoteLine.getDeliveredCogQty());
		// Custom code and description are bound as CHAR nulls when missing.
		if (packingNoteLine.getCustomCode() == null) {
			stmt.setNull(idx++, Types.CHAR);
		} else {
			stmt.setString(idx++, packingNoteLine.getCustomCode());
		}

		if (packingNoteLine.getCustomDesc() == null) {
			stmt.setNull(idx++, Types.CHAR);
		} else {
			stmt.setString(idx++, packingNoteLine.getCustomDesc());
		}
		stmt.setDouble(idx++, packingNoteLine.getAmount());
		stmt.setString(idx++, packingNoteLine.getTaxGroupCode());
		stmt.setInt(idx++, packingNoteLine.getBundleQty());
		stmt.setInt(idx++, packingNoteLine.getNoChargeFirstIssueCog());
		stmt.setLong(idx++, packingNoteLine.getScannedBundles());
		if (packingNoteLine.getPriceCOG() != null) {
			stmt.setDouble(idx++, packingNoteLine.getPriceCOG());

		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}

		// -999 marks an unset auxiliary status
		if (packingNoteLine.getAuxiliaryStatus() != -999) {
			stmt.setDouble(idx++, packingNoteLine.getAuxiliaryStatus());
		}else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (packingNoteLine.getInvoiceHeader() != null) {
			stmt.setLong(idx++, packingNoteLine.getInvoiceHeader().getID());

		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, packingNoteLine.getNoDeliveryAmount());
		stmt.setInt(idx++, packingNoteLine.getNoChargePrevRejected());
		stmt.setInt(idx++, packingNoteLine.getNoChargePrevShortage());
		
		stmt.setInt(idx++, packingNoteLine.getDeliveredAmountNoPickup());
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(idx++, sysUserID);
		stmt.setInt(idx++	,packingNoteLine.getStockCountQty());
		stmt.setInt(idx++	,packingNoteLine.getNormStockLevel());
		stmt.setInt(idx++,packingNoteLine.getPrevDeliveredQty());
		stmt.setInt(idx++,packingNoteLine.getPrevStandardQty());
		
		stmt.setInt(idx++,packingNoteLine.getDeliveredExclExcessQty());
		stmt.setInt(idx++,packingNoteLine.getHeavySoilQty());
		stmt.setInt(idx++,packingNoteLine.getQtySold());
		
		stmt.setInt(idx++,packingNoteLine.getReplacementLossQty());
		stmt.setInt(idx++,packingNoteLine.getAssembledQuantity());
		
		stmt.setInt(idx++,packingNoteLine.getQtyFreeCleanChange());
		stmt.setInt(idx++,packingNoteLine.getChargeReturnFromCirc());
		// The next-to-last quantity falls back to the delivered amount when the to-be-delivered
		// amount is 0, so 0 planned and 12 delivered stores 12 here.
		stmt.setInt(idx++,packingNoteLine.getToBeDeliveredAmount()==0?packingNoteLine.getDeliveredAmount():packingNoteLine.getToBeDeliveredAmount());
		
		stmt.setInt(idx++,packingNoteLine.getReduceQuantity());
        stmt.setInt(idx++,packingNoteLine.getScannedQty());
        
        stmt.setInt(idx++,packingNoteLine.getChargeReturnFromCircCOG());
        stmt.setInt(idx++,packingNoteLine.getNoDeliveryAmountCOG());
        stmt.setInt(idx++,packingNoteLine.getNoChargeGDDeliveryForPool());
        stmt.setInt(idx++,packingNoteLine.getNoChargeGDDeliveryForPoolCOG());
        
        if (packingNoteLine.getCorrectionReasonCode() == null) {
			stmt.setNull(idx++, Types.NUMERIC);

		} else {
			stmt.setLong(idx++, packingNoteLine.getCorrectionReasonCode().getID());
		}
        
        stmt.setInt(idx++,packingNoteLine.getCleanLoadQty());
        stmt.setInt(idx++,packingNoteLine.getShortPickingQty());

		stmt.execute();
		return id;
	}

    public List<PackingNoteLine> addDeliveryNoteLinesForCounting(
            long packingNoteID,
            long customerID,
            long distributionPointID,
            int sequenceNumber,
            long invoiceBusinessUnitID,
            boolean fromContract, // boolean define if query must filter on contract or standard delivery
            Date deliveryDate,
            int origin,
            long processBusinessUnitID,
            long internalProcBusinessUnitID,
            boolean checkInvoiceBU,

            boolean addRQA,
            long correctionReasonCodeID ,boolean hasInternalCalcAndOverallUniqueID)
    throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PackingNoteLine> pnLines = null;
        BusinessUnit invBU = null;
        // With internal calculation and no invoice business unit given (a negative ID), the query
        // runs twice. The first pass only finds the invoice business unit from the first product
        // returned, and the second pass builds the lines with that unit as a filter. Otherwise a
        // single pass builds the lines.
        final int nn = hasInternalCalc() && (invoiceBusinessUnitID < 0 ) ? 2 : 1;
        try {
            for (int i = 1; i <= nn; i++) {
                String sqlStatement = "";
                if (fromContract) {
                    sqlStatement =
                            "select PRODUCTLISTPERCUSTOMER.PRODUCT_ID, "
                                    + " PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, "
                                    + " PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, "
                                    + " (CASE WHEN pps.packingsequence is null THEN PRODUCT.PACKINGSEQUENCE ELSE pps.packingsequence END) seq,"
                                    + "PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, "
                                    + "PRODUCTLISTPERCUSTOMER.CHARGEWASHESONLYFORCOG , PRODUCTSIZE.SEQUENCENUMBER, PRODUCT.PACK "
                                    + "from PRODUCTLISTPERCUSTOMER, "
                                    + "PRODUCTGROUP,"
                                    + "SIZEDEFINITION, "
                                    + "PRODUCTSIZE, "
                                    + "PRODUCT left outer join plantproductsettings pps on (pps.product_id = PRODUCT.PRODUCT_ID and pps.plant_id = " + '?' + ")"
                                    + "where  "
                                    + "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and "
                                    + "PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID and "
                                    + "PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID and "
                                    + "PRODUCT.TYPEOFMERCHANDISE <> 5 and "
                                    + "SIZEDEFINITION.CODE != '*' and ";
                    // For origin 3, lines are not limited to clean-count products.
                    if (origin != 3) {
                        sqlStatement = sqlStatement + "CLEANCOUNT = 'Y' and ";
                    }

                    sqlStatement = sqlStatement
                            + "CUSTOMER_ID = " + '?'
                            + " and " + '?' // delivery date
                            + " between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE and "
                            + "exists (select 1 from CUSTOMERACTIVITIES CA where "
                            + "CA.CUSTOMER_ID = " + '?' + " and ";
                    if (invoiceBusinessUnitID != -1)
                        sqlStatement = sqlStatement + "CA.INVOICEBUSINESSUNIT_ID = " + '?' + " and ";

                    if (hasInternalCalc() && processBusinessUnitID > 0 && internalProcBusinessUnitID > 0)
                        sqlStatement = sqlStatement + " (CA.PROCESSBUSINESSUNIT_ID = " + '?' + "\r\n   and "
                                + PDCustomerActivities.getInternalCalcFilterForAllowedSql();
                    else {
                        sqlStatement = sqlStatement + " ( CA.PROCESSBUSINESSUNIT_ID = " + '?';
                        // The OR on the invoice business unit is only added when no invoice unit
                        // is given and checkInvoiceBU is set. The binding below repeats this exact
                        // condition.
                        if (invoiceBusinessUnitID <= 0 && checkInvoiceBU)
                            sqlStatement = sqlStatement + " OR CA.INVOICEBUSINESSUNIT_ID = " + '?';

                        if (hasInternalCalc())
                            sqlStatement = sqlStatement + " OR CA.INTERNALPROCESSINGBU_ID = " + '?';
                    }
                    sqlStatement = sqlStatement + " ) ";
                    sqlStatement = sqlStatement + " and CA.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID ) and ";
                    sqlStatement = sqlStatement
                            + " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID and "
                            + " PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID ";
                    sqlStatement = sqlStatement + " ORDER BY PRODUCT.PACKINGSEQUENCE, PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ";
                } else {
                    sqlStatement = "select PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID, PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID, PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID, (CASE WHEN pps.packingsequence is null THEN PRODUCT.PACKINGSEQUENCE ELSE pps.packingsequence END) seq , PRODUCTSIZE.SEQUENCENUMBER, PRODUCT.PACK ";
                    if (addRQA)
                        sqlStatement = sqlStatement + ", (SELECT (coalesce(sum(RQA.QUANTITY), 0))\n"
                                + "  FROM RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD\n"
                                + " WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                                + "   and PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                                + "   AND PLPD.DISTRIBUTIONPOINT_ID = STANDARDDELIVERY.DISTRIBUTIONPOINT_ID\n"
                                + "   AND PLPD.PRODUCT_ID = PRODUCT.PRODUCT_ID\n"
                                + "   AND PLPD.SIZEDEFINITION_ID = PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID\n"
                                + "   AND PLPD.FINISHINGMETHOD_ID = PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID\n"
                                + "   AND RQA.ADJUSTMENTDATE <= " + '?' + ") CircInventory ";
                    sqlStatement = sqlStatement + "from STANDARDDELIVERYLINE, STANDARDDELIVERY, PRODUCTGROUP, PRODUCTLISTPERDISTRIBPOINT, PRODUCTSIZE, PRODUCT\n"
                            + "       left outer join plantproductsettings pps on (pps.product_id = PRODUCT.PRODUCT_ID and pps.plant_id = " + '?' + " )"
                            + "where  STANDARDDELIVERY.DISTRIBUTIONPOINT_ID = " + '?' + " and  STANDARDDELIVERY.SEQUENCENUMBER = " + '?' + " and "
                            + " STANDARDDELIVERYLINE.STANDARDDELIVERY_ID =  STANDARDDELIVERY.STANDARDDELIVERY_ID and "
                            + "PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID = STANDARDDELIVERYLINE.PRODUCTLISTPERDISTRIBPOINT_ID and "
                            + '?' + " between STANDARDDELIVERYLINE.DATEACTIVE and STANDARDDELIVERYLINE.DATEINACTIVE and  "
                            + " PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCT.PRODUCT_ID and  "
                            + "PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID and "
                            + "PRODUCT.TYPEOFMERCHANDISE <> " + '?' + " and "
                            + "exists (select 1 from CUSTOMERACTIVITIES CA where "
                            + "CA.CUSTOMER_ID = " + '?' + " and ";
                    if (invoiceBusinessUnitID != -1)
                        sqlStatement = sqlStatement + "CA.INVOICEBUSINESSUNIT_ID = " + '?' + " and ";
                    if (hasInternalCalc() && processBusinessUnitID > 0 && internalProcBusinessUnitID > 0)
                        sqlStatement = sqlStatement + " (CA.PROCESSBUSINESSUNIT_ID = " + '?' + "\r\n   and "
                                + PDCustomerActivities.getInternalCalcFilterForAllowedSql();
                    else {
                        sqlStatement = sqlStatement + " ( CA.PROCESSBUSINESSUNIT_ID = " + '?';

                        if (hasInternalCalc())
                            sqlStatement = sqlStatement + " OR CA.INTERNALPROCESSINGBU_ID = " + '?';
                    }
                    sqlStatement = sqlStatement + " ) ";
                    sqlStatement = sqlStatement + " and CA.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID ) and "
                            + "not exists (select 1 from temporarydeliverystop ws "
                            + "            where ws.standarddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id and "
                            + "                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and "
                            + "                   " + '?' + " between ws.temporarystopstartweek and ws.temporarystopendweek) or "
                            + "                  (ws.temporarystopstartweek > ws.temporarystopendweek and "
                            + "                   (" + '?' + " > ws.temporarystopstartweek or " + '?' + " < ws.temporarystopendweek)))"
                            + ") and "
                            + "not exists (select 1 from temporarydeliverystop yws "
                            + "            where yws.standarddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id and "
                            + "                  ((" + '?' + " = yws.temporarystopstartyear and " + '?' + " >= yws.tempstopstartweekforyear) or "
                            + '?' + " > yws.temporarystopstartyear) and "
                            + "                  ((" + '?' + " = yws.temporarystopendyear and " + '?' + " <= yws.tempstopendweekforyear) or "
                            + '?' + " < yws.temporarystopendyear)" + ") and "
                            + " not exists (select 1 from temporarydeliverystop ws "
                            + "            where ws.standarddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id "
                            + "              and ws.startdate <= " + '?' + " "
                            + "              and ws.enddate >= " + '?' + ") and ";
                    sqlStatement = sqlStatement + " PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID and "
                            + "PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID ";
                    sqlStatement = sqlStatement + " ORDER BY PRODUCT.PACKINGSEQUENCE, PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ";
                }
                // release the statement of the previous pass before preparing a new one
                DbUtils.close(rs, stmt);
                stmt = con.prepareStatement(sqlStatement);

                // Placeholders are bound strictly in the order they were appended to the SQL
                // above, so every condition that adds a '?' must be matched by the same condition
                // here.
                int idx = 1;


                if (fromContract) {
                    // The first placeholder in the contract query is the plant used in the outer
                    // join on plant product settings.
                    stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(idx++, customerID);
                    stmt.setDate(idx++, deliveryDate);
                    stmt.setLong(idx++, customerID);

                    if (invoiceBusinessUnitID != -1)
                        stmt.setLong(idx++, invoiceBusinessUnitID);

                    // This branch fills three placeholders: the process business unit plus two
                    // internal processing unit values, the latter going to the filter from
                    // PDCustomerActivities. That filter is therefore assumed to hold exactly two
                    // placeholders.
                    if (hasInternalCalc() && processBusinessUnitID > 0 && internalProcBusinessUnitID > 0) {
                        stmt.setLong(idx++, processBusinessUnitID);

                        stmt.setLong(idx++, internalProcBusinessUnitID);
                        stmt.setLong(idx++, internalProcBusinessUnitID);
                    }
                    else {
                        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                        if (invoiceBusinessUnitID <= 0 && checkInvoiceBU)
                            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());

                        if (hasInternalCalc())
                            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                    }


                } else {

                    // The inventory subquery sits in the select list, so its date placeholder
                    // comes before the plant placeholder of the join.
                    if (addRQA)
                        stmt.setDate(idx++, deliveryDate);

                    stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());

                    stmt.setLong(idx++, distributionPointID);
                    stmt.setInt(idx++, sequenceNumber);
                    stmt.setDate(idx++, deliveryDate);

                    // Merchandise type 5 is excluded here, matching the literal 5 in the contract
                    // query.
                    stmt.setInt(idx++, 5);
                    stmt.setLong(idx++, customerID);
                    if (invoiceBusinessUnitID != -1)
                        stmt.setLong(idx++, invoiceBusinessUnitID);

                    if (hasInternalCalc() && processBusinessUnitID > 0 && internalProcBusinessUnitID > 0) {
                        stmt.setLong(idx++, processBusinessUnitID);

                        stmt.setLong(idx++, internalProcBusinessUnitID);
                        stmt.setLong(idx++, internalProcBusinessUnitID);

                    } else {
                        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                        if (hasInternalCalc())
                            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                    }

                    // Nine week and year values fill the two week-based temporary-stop subqueries,
                    // in the order their placeholders appear: three weeks for the first, then
                    // year, week, year, year, week, year for the second. Any change to those
                    // subqueries must be mirrored here.
                    stmt.setInt(idx++, ABSDateUtils.getWeekNumber(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getWeekNumber(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getWeekNumber(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getYearNumberOfWeek(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getWeekNumber(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getYearNumberOfWeek(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getYearNumberOfWeek(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getWeekNumber(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getYearNumberOfWeek(deliveryDate));
                    // Both placeholders of the date-range temporary-stop subquery take the
                    // delivery date, so a stop covering that day removes the line.
                    stmt.setDate(idx++, deliveryDate);
                    stmt.setDate(idx++, deliveryDate);
                }

                rs = stmt.executeQuery();
                // getFetchSize is a driver hint, not the row count; it only sets the initial
                // capacity.
                pnLines = new ArrayList<>(rs.getFetchSize());
                PackingNote pn = new PackingNote(packingNoteID);
                // One packing note object is shared by all lines of a pass and holds the origin,
                // free-of-charge reason, distribution point chain and delivery date.
                pn.setOrigin(getOriginPackingNote(packingNoteID));
                pn.setFreeOfChargeReason(getFreeOfChargeReason(packingNoteID));
                pn.setDistributionPoint(new DistributionPoint(distributionPointID));
                long depID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", distributionPointID);
                pn.getDistributionPoint().setDepartment(new Department(depID));
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(customerID));
                pn.setDeliveryDate(deliveryDate);
                while (rs.next()) {
                    // On the first of two passes, only the first row is read. It sets
                    // invoiceBusinessUnitID, which changes the SQL and bindings of the second
                    // pass; it becomes -1 when no unit is found, so the second pass then drops the
                    // invoice filter.
                    if (i == 1 && nn == 2) {
                        invBU = pdProduct.getInvoiceBusinessUnit(customerID, rs.getLong(1), false, false, true);
                        invoiceBusinessUnitID = (invBU != null) ? invBU.getID() : -1;
                        pn.setInvoiceBU(invBU);
                        break;
                    }
                    PackingNoteLine pnl = new PackingNoteLine();
                    pnl.setPackingNote(pn);
                    pnl.setProduct(new Product(rs.getLong(1)));
                    pnl.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                    pnl.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                    pnl.setPackingSequence(rs.getInt(4));
                    if (fromContract) {
                        pnl.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(5)));
                        pnl.getProductListPerCustomer().setChargeWashesOnlyForCOG(rs.getInt(6));
                    } else {
                        // For standard delivery the customer product list entry is looked up by
                        // today's date rather than the delivery date, with -1 as the sixth
                        // argument.
                        pnl.setProductListPerCustomer(pdProductListPerCustomer.getProductListPerCustomer(
                                Date.valueOf(LocalDate.now()), customerID, pnl.getProduct().getID(),
                                pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), -1, false, true));
                    }
                    if (pnl.getProductListPerCustomer() != null) {
                        pnl.setCustomDesc(pnl.getProductListPerCustomer().getCustomDescription());
                        pnl.setCustomCode(pnl.getProductListPerCustomer().getCustomCode());
                    }
                    pnl.setID(0);
                    pnl.setOrigin(origin);
                    pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
                    pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(pnl.getProductListPerCustomer(), pnl.getProduct().getID()));
                    // The PACK column is at position 8 in the contract query and at position 6 in
                    // the standard delivery query. The RQA column, when present, is position 7,
                    // after PACK.
                    if (fromContract)
                        pnl.getProduct().setPack("Y".equals(rs.getString(8)));
                    else
                        pnl.getProduct().setPack("Y".equals(rs.getString(6)));
                    ArrayList prices = null;
                    if (pnl.getProductListPerCustomer() != null) {
                        prices = pdProductListPerCustomer.getPrices(pnl.getProductListPerCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
                                pnl.getFinishingMethod().getID(), deliveryDate);
                        if (prices != null && !prices.isEmpty()) {
                            // The price list is taken to hold the cost-of-goods price first and
                            // the wash price second.
                            pnl.setPriceCOG((Double) prices.get(0));
                            pnl.setPrice((Double) prices.get(1));
                        }
                        pnl.setPnlIdForPACK(pdCustomerWashPrice.isWashPriceType(
                                pnl.getProductListPerCustomer().getID(), 1, pnl.getProduct().getID(),
                                pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID()) ? 1 : 0);

                    }
                    // Lines failing validation are left out of the result without any error.
                    if (validateObjectPackingNoteLine(pnl, pn, hasInternalCalcAndOverallUniqueID,checkInvoiceBU)) {
                        try {
                            // When the packing note already exists, each line is inserted at once
                            // and its invoice business unit updated. With no stored note yet, the
                            // line is only flagged 'I' and its references loaded, for a later
                            // save.
                            if (packingNoteID > 0) { // the packing note exists, so the line is stored at once
                                create(pnl, false);
                                updateInvBu(pn, pnl, hasInternalCalcAndOverallUniqueID);
                                loadInfo(pnl);
                                // The invoice business unit found on the first pass is put back on
                                // the note after the update, and stays null after a single pass.
                                pn.setInvoiceBU(invBU);
                                pnl.setPackingNote(pn);
                            } else { // only mark the line for insertion
                                pnl.setDbFlag('I');
                                genericLoadInfo(pnl.getProduct());
                                genericLoadInfo(pnl.getSizeDefinition());
                                genericLoadInfo(pnl.getFinishingMethod());
                            }

                            // The circulating inventory column is only read when it was selected,
                            // which is only for standard delivery with addRQA.
                            if (!fromContract && addRQA)
                                pnl.setDtoRQA(new DTONumber(-1, rs.getInt(7)));

                            if (correctionReasonCodeID > 0) {
                                pnl.setCorrectionReasonCode(new ReasonCode(correctionReasonCodeID));
                                genericLoadInfo(pnl.getCorrectionReasonCode());
                            }
                            // A failure in this block is swallowed and the line is skipped, though
                            // its product still gets a size below.
                            pnLines.add(pnl);
                        } catch (Exception ignored) {

                        }
                        ProductSize ps = new ProductSize();
                        ps.setProduct(pnl.getProduct());
                        // Each product is given a single size carrying only the sequence number of
                        // this row: column 7 for contract, column 5 for standard delivery.
                        if(fromContract)
                            ps.setSequenceNumber(rs.getShort(7));
                        else
                            ps.setSequenceNumber(rs.getShort(5));

                        ArrayList psa = new ArrayList<>();
                        psa.add(ps);
                        pnl.getProduct().setAllProductSizes(psa);

                    }
                }
            }
        } catch (SQLException e) {
            // SQL errors go to the server exception handler. If it returns, pnLines may be null
            // when the failure came before the first result was read.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The result holds only the lines of the last pass.
        return pnLines;
    }



    @Override
    protected String getErrorMessage(PersistentObject po) {
        PackingNoteLine packingNoteLine = (PackingNoteLine) po;
        return getResourceBundle("DeliveryNote_Res").getString("Packing_Note_Line") + " " + packingNoteLine.getProduct().getCode();
    }

    @Override
    protected long getParentID(PersistentObject po) {
        PackingNoteLine packingNoteLine = (PackingNoteLine) po;
        // The parent of a line is its packing note, so the line's packing note must be set before
        // this is called.
        return packingNoteLine.getPackingNote().getID();
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only the packing note key is matched without regard to case. An unknown property raises
        // IllegalArgumentException.
        if (property.equalsIgnoreCase("PACKINGNOTE_ID"))
            return "A.PACKINGNOTE_ID";
        else if (property.equals("PRODUCT_ID"))
            return "A.PRODUCT_ID";
        else if (property.equals("SIZEDEFINITION_ID"))
            return "A.SIZEDEFINITION_ID";
        else if (property.equals("FINISHINGMETHOD_ID"))
            return "A.FINISHINGMETHOD_ID";
        else if (property.equals("INVOICEHEADER_ID"))
            return "A.INVOICEHEADER_ID";
        throw new IllegalArgumentException
                ("Wrong property : " + property);
    }

    public ArrayList getLinesToInvoice(long customerID, ArrayList statuses, long invoiceBU, long routeControlID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Iterator it = statuses.iterator();
            StringBuilder inClauseSB = new StringBuilder();
            while (it.hasNext()) {
                Status status = (Status) it.next();
                // The builder is empty only before the first ID, so a comma goes before every ID
                // except the first. For example, statuses 2, 5 and 7 give "2,5,7".
                if ("".equals(inClauseSB.toString())) {
                    inClauseSB.append(status.getID());
                } else {
                    inClauseSB.append(",");
                    inClauseSB.append(status.getID());
                }
            }
            // The status IDs are concatenated into the IN list, not bound. If statuses is empty,
            // the list is "in ()", which is invalid SQL. The resulting exception is handled below,
            // and the method then returns an empty list.
            String sqlStatement = "select PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, "
                    + "sum(PACKINGNOTELINE.DELIVEREDAMOUNT), sum(PACKINGNOTELINE.REPLACEMENTQTY), sum(PACKINGNOTELINE.AUTOREPLACEMENTQTY) from "
                    + "PACKINGNOTELINE, PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT where PACKINGNOTELINE.PACKINGNOTE_ID = "
                    + "PACKINGNOTE.PACKINGNOTE_ID and PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "
                    + "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DEPARTMENT.CUSTOMER_ID = ? and "
                    + "PACKINGNOTE.STATUS_ID in (" + inClauseSB.toString() + ") and "
                    + "PACKINGNOTE.INVOICEBUSINESSUNIT_ID = ? and PACKINGNOTE.DELIVERYDATE <= ? and nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0 "
                    + "and ((PACKINGNOTE.ROUTECONTROL_ID = ?) or (nvl(PACKINGNOTE.ROUTECONTROL_ID, 0) = 0)) "
                    + "group by PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the placeholders: customer, invoice business unit, delivery date
            // upper bound, route control. The date bound is inclusive, so notes delivered on the
            // given date are included.
            stmt.setLong(1, customerID);
            stmt.setLong(2, invoiceBU);
            stmt.setDate(3, date);
            stmt.setLong(4, routeControlID);
            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            // Each row is one product, size and finishing method combination, with quantities
            // summed over all matching notes. The lines carry no ID of their own.
            PackingNoteLine pnl;
            while (rs.next()) {
                pnl = new PackingNoteLine();
                pnl.setProduct(new Product(rs.getLong(1)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                pnl.setDeliveredAmount(rs.getInt(4));
                pnl.setReplacementQty(rs.getInt(5));
                pnl.setAutoReplacementQty(rs.getInt(6));
                al.add(pnl);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList<PackingNoteLine> getLinesToInvoice(long customerID, long statusID, long invoiceBU, Date fromDate, Date toDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // This version also groups by the distribution point's cost center, so one
            // product/size/finish can come back once per cost center. Rows are ordered by product,
            // size, finish and cost center. Both date bounds are inclusive.
            String sqlStatement = "select PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, DISTRIBUTIONPOINT.COSTCENTER_ID, "
                    + "sum(PACKINGNOTELINE.DELIVEREDAMOUNT), sum(PACKINGNOTELINE.REPLACEMENTQTY), sum(PACKINGNOTELINE.AUTOREPLACEMENTQTY) from "
                    + "PACKINGNOTELINE, PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT where PACKINGNOTELINE.PACKINGNOTE_ID = "
                    + "PACKINGNOTE.PACKINGNOTE_ID and PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "
                    + "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DEPARTMENT.CUSTOMER_ID = ? and PACKINGNOTE.STATUS_ID = ? "
                    + "and PACKINGNOTE.INVOICEBUSINESSUNIT_ID = ? and PACKINGNOTE.DELIVERYDATE >= ? and "
                    + "PACKINGNOTE.DELIVERYDATE <= ? and nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0 group by PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, "
                    + "PACKINGNOTELINE.FINISHINGMETHOD_ID, DISTRIBUTIONPOINT.COSTCENTER_ID order by 1, 2, 3, 4 ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, statusID);
            stmt.setLong(3, invoiceBU);
            stmt.setDate(4, fromDate);
            stmt.setDate(5, toDate);
            ArrayList<PackingNoteLine> al = new ArrayList();
            rs = stmt.executeQuery();
            PackingNoteLine pnl;

            while (rs.next()) {
                // Column 4 is the cost center ID, and it is passed to the PackingNoteLine
                // constructor rather than set as a field.
                pnl = new PackingNoteLine(rs.getLong(4));
                pnl.setProduct(new Product(rs.getLong(1)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                pnl.setDeliveredAmount(rs.getInt(5));
                pnl.setReplacementQty(rs.getInt(6));
                pnl.setAutoReplacementQty(rs.getInt(7));
                al.add(pnl);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void fillLinesToInvoice(ArrayList deliveryNotes) throws ServerArchipelException {
        fillLinesToInvoice(deliveryNotes, null);
    }

    public void fillLinesToInvoice(ArrayList deliveryNotes, ArrayList customerActivities) throws ServerArchipelException {
        if (null == deliveryNotes || deliveryNotes.isEmpty()) {
            return;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt1 = null;
        ResultSet rs1 = null;
        // Filtering by activity applies only when a non-empty activity list is given. A null or
        // empty list loads all uninvoiced lines of the note.
        boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();
        try {
            // DISTINCT collapses the duplicate rows produced by the DELIVERYSCAN outer join when
            // several scans match one line. Rows still multiply if those scans carry different
            // substitute product or size values.
            String sqlStatement = "select distinct PACKINGNOTELINE.PACKINGNOTELINE_ID,\r\n"
                    + "                PACKINGNOTELINE.PRODUCT_ID,\r\n"
                    + "                PACKINGNOTELINE.SIZEDEFINITION_ID,\r\n"
                    + "                SD.CODE,\r\n"
                    + getCFsDescriptionSubSelect("PACKINGNOTELINE.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))
                    + ",                "
                    + " PACKINGNOTELINE.FINISHINGMETHOD_ID,\r\n"
                    + "                PACKINGNOTELINE.DELIVEREDAMOUNT,\r\n"
                    + "                PACKINGNOTELINE.REPLACEMENTQTY,\r\n"
                    + "                PACKINGNOTELINE.AUTOREPLACEMENTQTY,\r\n"
                    + "                PACKINGNOTELINE.NOCHARGEFIRSTISSUE,\r\n"
                    + "                PACKINGNOTELINE.NOCHARGEACTIVESEASON,\r\n"
                    + "                PACKINGNOTELINE.DELIVEREDCOGQTY,\r\n"
                    + "                PACKINGNOTELINE.NOCHARGEFIRSTISSUECOG,\r\n"
                    + "                PACKINGNOTELINE.NODELIVERYAMOUNT,\r\n"
                    + "                UI.SUBSTITUTEFORPRODUCT_ID,\r\n"
                    + "                UI.SUBSTITUTEFORSIZEDEFINITION_ID,\r\n"
                    + "                PACKINGNOTELINE.REPLACEMENTLOSSQTY,\r\n"
                    + "                PACKINGNOTELINE.CLEANLOADQTY \r\n"
                    + "  from PACKINGNOTELINE\r\n"
                    + "  left outer join DELIVERYSCAN DS\r\n"
                    + "    on (PACKINGNOTELINE.PACKINGNOTE_ID = DS.PACKINGNOTE_ID and\r\n"
                    + "       PACKINGNOTELINE.PRODUCT_ID = DS.PRODUCT_LINK_ID and\r\n"
                    + "       PACKINGNOTELINE.SIZEDEFINITION_ID = DS.SIZEDEFINITION_LINK_ID and\r\n"
                    + "       PACKINGNOTELINE.FINISHINGMETHOD_ID = DS.FINISHINGMETHOD_ID)\r\n"
                    + "  left outer join UNIQUEITEM UI\r\n"
                    + "    on DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\r\n"
                    + "  left outer join SIZEDEFINITION SD\r\n"
                    + "    on PACKINGNOTELINE.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n"
                    + (isInvoicedPerActivity ? ", PRODUCT P, PRODUCTGROUP PG " : " ")
                    + " where PACKINGNOTELINE.PACKINGNOTE_ID = ?\r\n"
                    + "   and NVL(PACKINGNOTELINE.INVOICEHEADER_ID, 0) <= 0\r\n"
                    + (isInvoicedPerActivity
                            ? " and PACKINGNOTELINE.PRODUCT_ID = P.PRODUCT_ID "
                            + "\tand PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID "
                            + " and PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size())
                            : " ");
            stmt = con.prepareStatement(sqlStatement);
            String sqlStatement1 = "select PNLC.PRODUCT_ID,\r\n"
                    + "       PNLC.SIZEDEFINITION_ID,\r\n"
                    + "       PNLC.FINISHINGMETHOD_ID,\r\n"
                    + "       PNLC.QUANTITY\r\n"
                    + "  from PACKINGNOTELINECONTENT PNLC\r\n"
                    + " where PNLC.PACKINGNOTELINE_ID = ?\r\n";
            // Both statements are prepared once and reused for every note and every line to avoid
            // re-preparing. Statement parameters are reset per note by rebinding from index 1.
            stmt1 = con.prepareStatement(sqlStatement1);
            Iterator it = deliveryNotes.iterator();
            PackingNoteLine pnl;
            PackContents pc;
            ArrayList<Long> pnlIDs;
            while (it.hasNext()) {
                int index = 1;
                PackingNote packingNote = (PackingNote) it.next();
                pnlIDs = new ArrayList<>();
                stmt.setLong(index++, packingNote.getID());
                if (isInvoicedPerActivity) {
                    for (Iterator cua = customerActivities.iterator(); cua.hasNext();) {
                        stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                    }
                }
                rs = stmt.executeQuery();
                List<PackingNoteLine> al = new ArrayList<>();
                while (rs.next()) {
                    int indexStmt = 1;
                    // Column reads advance one index at a time in the SELECT order. Adding or
                    // reordering a selected column requires the same change here.
                    pnl = new PackingNoteLine(rs.getLong(indexStmt++));
                    pnl.setProduct(new Product(rs.getLong(indexStmt++)));
                    pnl.setSizeDefinition(new SizeDefinition(rs.getLong(indexStmt++)));
                    pnl.getSizeDefinition().setCode(rs.getString(indexStmt++));
                    String description = rs.getString(indexStmt++);
                    pnl.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));
                    pnl.getSizeDefinition().setDescription(description);
                    pnl.setFinishingMethod(new FinishingMethod(rs.getLong(indexStmt++)));
                    pnl.setDeliveredAmount(rs.getInt(indexStmt++));
                    pnl.setReplacementQty(rs.getInt(indexStmt++));
                    pnl.setAutoReplacementQty(rs.getInt(indexStmt++));
                    pnl.setNoChargeFirstIssue(rs.getInt(indexStmt++));
                    pnl.setNoChargeActiveSeason(rs.getInt(indexStmt++));
                    pnl.setDeliveredCogQty(rs.getInt(indexStmt++));
                    pnl.setNoChargeFirstIssueCog(rs.getInt(indexStmt++));
                    pnl.setNoDeliveryAmount(rs.getInt(indexStmt++));
                    // wasNull must be checked immediately after getLong. A null means no scan or
                    // unique item was matched, and that case is stored as -1.
                    long substituteProductID = rs.getLong(indexStmt++);
                    if (!rs.wasNull()) {
                        pnl.setSubstituteProductID(substituteProductID);
                    } else {
                        pnl.setSubstituteProductID(-1);
                    }
                    long substituteSizeID = rs.getLong(indexStmt++);
                    // A substitute size equal to the line's own size is treated the same as none
                    // and stored as -1.
                    if (!rs.wasNull() && substituteSizeID != pnl.getSizeDefinition().getID()) {

                        pnl.setSubstituteSizeID(substituteSizeID);
                    } else {
                        pnl.setSubstituteSizeID(-1);
                    }
                    pnl.setReplacementLossQty(rs.getInt(indexStmt++));
                    // The last column is read without incrementing the index, since nothing
                    // follows it.
                    pnl.setCleanLoadQty(rs.getInt(indexStmt));
                    pnlIDs.add(pnl.getID());
                    stmt1.clearParameters();
                    stmt1.setLong(1, pnl.getID());
                    // This runs one contents query per line. If contents are found, the line's
                    // product is marked as a pack. If not, it is explicitly marked as not a pack.
                    rs1 = stmt1.executeQuery();
                    ArrayList contents = new ArrayList();
                    while (rs1.next()) {
                        pc = new PackContents();
                        pc.setProduct(new Product(rs1.getLong(1)));
                        pc.setSizeDefinition(new SizeDefinition(rs1.getLong(2)));
                        pc.setFinishingMethod(new FinishingMethod(rs1.getLong(3)));
                        pc.setAmount(rs1.getInt(4));
                        contents.add(pc);
                    }
                    if (!contents.isEmpty()) {
                        pnl.getProduct().setPack(true);
                        pnl.getProduct().setAllPackContents(contents);
                    } else {
                        pnl.getProduct().setPack(false);
                    }
                    // rs1 is closed and nulled per line so that finally closes only a still-open
                    // result set after a failure.
                    rs1.close();
                    rs1 = null;
                    pnl.setAllDeliverySchemes(genericLoadAll(pnl.getID(), PackingNoteLinePerDelScheme.class));
                    pnl.setAllDeliverySchemesNonSee(genericLoadAll(pnl.getID(), PnLinePerDelSchemeNonSee.class));
                    al.add(pnl);
                }
                // The note's line list and ID list are replaced even when no rows match, which
                // leaves them empty.
                packingNote.setAllPackingNoteLines(al);
                packingNote.setPackingNoteLinesIds(pnlIDs);
                rs.close();
                rs = null;
            }
        } catch (Exception e) {
            // Errors are only handled. Notes processed before the failure keep their loaded lines,
            // and the rest are left unchanged.
            ExceptionHandlerServer.handle(e);
        } finally {

            // The inner result set and statement are closed before the outer ones.
            DbUtils.close(rs1, stmt1);
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList getLinesFromDeliveryScans(long businessUnitID,
            long distributionPointID,
            long deliveryPointID,
            long routeControlID,
            long packingNoteID,
            long plantDepartmentID,
            long customerID,
            int weekNo,
            Date deliveryDate) throws ServerArchipelException {
        // This overload counts nothing (onlyCount false).
        return getLinesFromDeliveryScans(businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, false);
    }

    public ArrayList getLinesFromDeliveryScans(long businessUnitID,
            long distributionPointID,
            long deliveryPointID,
            long routeControlID,
            long packingNoteID,
            long plantDepartmentID,
            long customerID,
            int weekNo,
            Date deliveryDate,
            boolean onlyCount) throws ServerArchipelException {
        // This overload passes -1 for the internal and invoice business units and does not check
        // the first delivery scan.
        return getLinesFromDeliveryScans(businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, onlyCount, -1, -1, false);
    }

    public ArrayList getLinesFromDeliveryScans(long businessUnitID,
            long distributionPointID,
            long deliveryPointID,
            long routeControlID,
            long packingNoteID,
            long plantDepartmentID,
            long customerID,
            int weekNo,
            Date deliveryDate,
            boolean onlyCount,
            long internalBUID,
            long invoiceBU_ID,
            boolean checkFirstDS) throws ServerArchipelException {
        // The final boolean argument is always false from this overload.
        return getLinesFromDeliveryScans(businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, onlyCount, internalBUID, invoiceBU_ID, checkFirstDS, false);
    }

    /**
     * Reads the delivery scans not yet on a packing note, with a null packingnote_id counting as
     * none, for one business unit, distribution point and delivery point. Returns either a count
     * marker or the packing note structure. On any exception the handler is called and an empty
     * list is returned.
     */
    public ArrayList getLinesFromDeliveryScans(long businessUnitID, long distributionPointID,
            long deliveryPointID, long routeControlID, long packingNoteID, long plantDepartmentID,
            long customerID, int weekNo, Date deliveryDate, boolean onlyCount, long internalBUID,
            long invoiceBU_ID, boolean checkFirstDS, boolean calledFromTSPacking)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long languageID = getSession().getCurrentLanguage().getID();
        long intBUID = internalBUID;

        try {
            String sqlStatement = "select /*+ index(d XSPDELIVERYSCAN) */ " +
              "d.product_link_id, " +
              "p.packingsequence, d.finishingmethod_id, d.sizedefinition_link_id, " +
              "P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " + getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
              "S.CODE, " + getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) + ", " +
              "F.CODE, " + getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID)) + ", " +
              "D.CHARGEWASHING, " +
              "(select u.customerowned from uniqueitem u where u.uniqueitem_id = d.uniqueitem_link_id), " +
              " d.outscannodelivery , " +
              "d.uniqueitem_link_id, " +
              "d.scantimestamp, " +
              "d.internalprocessingbu_id " +
          "from deliveryscan d, product p, sizedefinition s, finishingmethod f, productgroup pg " +
          "where d.product_link_id = p.product_id " +
          "and d.sizedefinition_link_id = s.sizedefinition_id " +
          "and d.finishingmethod_id = f.finishingmethod_id " +
          "and nvl(d.packingnote_id, 0) = 0 " +
          "and d.businessunit_id = ? " +
          "and d.distributionpoint_link_id = ? " +
          "and d.deliverypoint_link_id = ? " +
          (!calledFromTSPacking ? " and NVL(d.planneddeliverydate, to_date('01-01-1900', 'dd-mm-yyyy')) <= ? \n" : " ") +
          " and pg.productgroup_id=p.productgroup_id ";
            // Each optional clause added here must bind its parameter in this same order below.
            // The binding order is date, plant department, internal BU, invoice BU, then
            // workstation.
            if (plantDepartmentID > 0) {
                sqlStatement = sqlStatement + "and d.plantdepartment_id = ? ";
            }
            if (internalBUID > 0 && !checkFirstDS) {
                sqlStatement = sqlStatement + " and (d.internalprocessingbu_id = ? or d.internalprocessingbu_id is null) ";
            }
            // With checkFirstDS, only one row is fetched, and it is used to find the internal
            // processing BU to filter on. This clause needs no bound parameter.
            if (internalBUID > 0 && checkFirstDS) {
                sqlStatement = sqlStatement + " and ROWNUM = 1 ";
            }
            if (invoiceBU_ID > 0) {
                sqlStatement = sqlStatement +
                        "    and exists\n" +
                        " (select 1           from CUSTOMERACTIVITIES ca          where ca.CUSTOMER_ID = d.customer_link_id            and ca.INVOICEBUSINESSUNIT_ID = ?            and (ca.PROCESSBUSINESSUNIT_ID = d.businessunit_id " + (hasInternalCalc() ? " AND ca.INTERNALPROCESSINGBU_ID = d.internalprocessingbu_id) " : ")") +
                        "           and ca.ACTIVITY_ID = pg.ACTIVITY_ID) ";
            }
            if (calledFromTSPacking) {
                sqlStatement = sqlStatement + " and d.scanstation = ? ";
            }
            if (!onlyCount) {
                sqlStatement = sqlStatement + "order by d.distributionpoint_link_id, d.deliverypoint_link_id, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, businessUnitID);
            stmt.setLong(i++, distributionPointID);
            stmt.setLong(i++, deliveryPointID);
            if (!calledFromTSPacking){
               stmt.setDate(i++, deliveryDate);
            }
            if (plantDepartmentID > 0) {
                stmt.setLong(i++, plantDepartmentID);
            }
            if (internalBUID > 0 && !checkFirstDS) {
                stmt.setLong(i++, internalBUID);
            }
            if (invoiceBU_ID > 0) {
                stmt.setLong(i++, invoiceBU_ID);
            }
            if (calledFromTSPacking) {
                stmt.setString(i++, getSession().getWorkstationCode());
            }

            rs = stmt.executeQuery();
            // Takes the internal processing BU from column 17 of the first row if it is not null,
            // then repeats the query with checkFirstDS false, so the second call filters by that
            // BU. If no row matches, the passed internalBUID is kept.
            if (checkFirstDS) {
                if (rs.next()) {
                    long idBU = rs.getLong(17);
                    if (!rs.wasNull()) {
                        intBUID = idBU;
                    }
                }
                return getLinesFromDeliveryScans(businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, onlyCount, intBUID, invoiceBU_ID, false,calledFromTSPacking);
            }

            // In count mode, the result is an empty list when nothing matches, and otherwise a
            // list with the single value 1. This is an existence flag, not a real count.
            if (onlyCount) {
                if (!rs.next()) {
                    return new ArrayList();
                } else {
                    ArrayList<Long> al = new ArrayList<Long>();
                    al.add(1l);

                    return al;
                }
            } else {
                return getDeliveryScansFromRS(rs, businessUnitID, packingNoteID, customerID, weekNo, deliveryDate, intBUID);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return new ArrayList();
    }

    /**
     * Turns rows ordered by product, size and finishing method into one PackingNote followed by
     * one PackingNoteLine per group. Element 0 of the returned list is always the PackingNote
     * holding every DeliveryScan read; the lines follow it. A group is closed only when the next
     * row's key differs, so the rows must come sorted by that key.
     */
    private ArrayList getDeliveryScansFromRS(ResultSet rs, long businessUnitID, long packingNoteID, long customerID, int weekNo, Date deliveryDate, long internalBUID) throws SQLException, ServerArchipelException {
        ArrayList al = new ArrayList();
        long prevProductID = -1;
        long prevFM = -1;
        long prevSize = -1;
        long productID = -1;
        long finMeth = -1;
        long size = -1;
        int counter = 0;
        boolean loop = false;
        int packSeq = 0;
        boolean chargeWashing = false;
        boolean customerOwned = false;
        int counterWash = 0;
        int counterCog = 0;
        int counterWashCog = 0;

        int counterNoDelivery = 0;	   
        int counterNoDeliveryCOG = 0;	 
        int counterFreeCleanChange = 0;
        int counterChargeReturnFromCirc = 0;
        int counterChargeReturnFromCircCOG = 0;
        String prodCode = null;
        String prodDesc = null;
        String prodLongDesc = null;
        String sizeCode = null;
        String sizeDesc = null;
        String fmCode = null;
        String fmDesc = null;
        boolean addAll = true;
        boolean addCog = true;   
        int outScanNoDelivery = 0;
        boolean isFreeCleanChange = false;
        PackingNote pn = new PackingNote();
        DeliveryScan ds = null;
        al.add(pn);

        boolean hasOutscanNoDelivery = systemSettingsAndModulesMgr.hasModule(ABSModules.OUTSCANNODELIVERY);
        String customerCode = databaseSettingsCache.getCompanyShortName();
        boolean isCustomerEUT = CustomerCode.EUT.getCode().equalsIgnoreCase(customerCode) || 
        		                CustomerCode.EUP.getCode().equalsIgnoreCase(customerCode) ||
        		                CustomerCode.URM.getCode().equalsIgnoreCase(customerCode);
        boolean hasDeliveryScans = false;
        while (rs.next()) {
          productID = rs.getLong(1);
          finMeth = rs.getLong(3);
          size = rs.getLong(4);

          ds = new DeliveryScan();
          ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(15)));
          ds.setScanTimeStamp(rs.getTimestamp(16));

          ds.setBusinessUnit(new BusinessUnit(businessUnitID));
          ds.setProductLink(new ProductLink(productID));
          ds.setSizeDefinitionLink(new SizeDefinitionLink(size));
          ds.setFinishingMethod(new FinishingMethod(finMeth));
          ds.setChargeWashing("Y".equals(rs.getString(12)));
          //this is done only if the internalProcessingBU is received as parameter
          if (internalBUID > 0) {
              ds.setInternalProcessingBU(new BusinessUnit(internalBUID));
          }
          pn.addDeliveryScans(ds);

          outScanNoDelivery = rs.getInt(14);

          if (prevProductID == -1 && prevFM == -1 && prevSize == -1) {
            prevProductID = productID;
            prevFM = finMeth;
            prevSize = size;

          }

          

          // A key change closes the previous group, so everything in this block uses the prev* ids
          // and the descriptive fields left over from the last row of that group. Those fields are
          // refreshed only after this block runs.
          if (prevProductID != productID ||
              prevFM != finMeth ||
              prevSize != size) {
            PackingNoteLine pnl = new PackingNoteLine();
            // These lookups run per closed group with the group's own key. The isFreeCleanChange
            // value left in place is the previous group's, and the row loop below reads it for the
            // next group's rows.
            addAll = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(deliveryDate, customerID, prevProductID, prevSize, prevFM, weekNo);
            addCog = pdProductListPerCustomer.isProductChargeWashOnlyForCog(deliveryDate, customerID, prevProductID, prevSize, prevFM);
            isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(deliveryDate, customerID, prevProductID, prevSize, prevFM);
            if (!addCog) {
              counterWashCog = 0;
            }
            Product product = new Product(prevProductID);
            SizeDefinition sizeDef = new SizeDefinition(prevSize);
            FinishingMethod fm = new FinishingMethod(prevFM);
            product.setCode(prodCode);
            product.setAllDescriptions(getSession().getCurrentLanguage(), prodDesc);
            DescriptionObject dobj = new DescriptionObject();
            dobj.setDescription(prodLongDesc);
            dobj.setLanguage(getSession().getCurrentLanguage());
            product.addLongDescription(dobj);

            sizeDef.setCode(sizeCode);
            sizeDef.setAllDescriptions(getSession().getCurrentLanguage(), sizeDesc);

            fm.setCode(fmCode);
            fm.setAllDescriptions(getSession().getCurrentLanguage(), fmDesc);

            pnl.setProduct(product);
            pnl.setSizeDefinition(sizeDef);
            pnl.setFinishingMethod(fm);
            
            pnl.setNoDeliveryAmount(hasOutscanNoDelivery || isCustomerEUT ? counterNoDelivery : 0);
            pnl.setNoDeliveryAmountCOG(isCustomerEUT ? counterNoDeliveryCOG : 0);            
            pnl.setChargeReturnFromCirc(isCustomerEUT ? counterChargeReturnFromCirc: 0);
            pnl.setChargeReturnFromCircCOG(isCustomerEUT ? counterChargeReturnFromCircCOG: 0);

            pnl.setDeliveredAmount(counter);
            // Washes without charge are split into a customer-owned part and the rest. For
            // example, 5 uncharged of which 2 customer-owned gives NoChargeFirstIssue 3 and
            // NoChargeFirstIssueCog 2. When addCog is false the customer-owned part was zeroed
            // above, so all 5 go to NoChargeFirstIssue.
            pnl.setNoChargeFirstIssue(counterWash - counterWashCog);
            pnl.setNoChargeFirstIssueCog(counterWashCog);
            if (!addAll) {
              // Charged washes in the group: delivered minus uncharged. For example, counter 10
              // and counterWash 4 gives 6.
              pnl.setNoChargeActiveSeason(counter - counterWash);
            }
            if (addCog) {
              pnl.setDeliveredCogQty(counterCog);
            }
            pnl.setPackingSequence(packSeq);
            pnl.setOrigin(2);
            pnl.setPackingNote(new PackingNote(packingNoteID));
            pnl.setDbFlag('I');
            pnl.setSystemUserID(getSysUserID());
            pnl.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
            if (pnl.getNoChargeActiveSeason() > 0) {
              // At this point ds is the scan of the current row, which already belongs to the next
              // group, not to the group being closed.
              ds.setChargeWashing(false);
            }
            pnl.setQtyFreeCleanChange(isFreeCleanChange? counterFreeCleanChange: 0);
            al.add(pnl);

            // Every per-group counter must be reset here. Any counter left out would carry its
            // total into the next group's line.
            counter = 0;
            counterWash = 0;
            counterWashCog = 0;
            counterCog = 0;
            counterNoDelivery = 0;
            counterChargeReturnFromCirc = 0;
            counterNoDeliveryCOG = 0;
            counterChargeReturnFromCircCOG = 0;
            counterFreeCleanChange = 0;
            if (prevProductID != productID) {
              prevProductID = productID;
            }
            if (prevFM != finMeth) {
              prevFM = finMeth;
            }
            if (prevSize != size) {
              prevSize = size;
            }
          }
          // Marks that at least one row was read. On an empty result set no line is built, and
          // only the empty PackingNote is returned.
          loop = true;
          packSeq = rs.getInt(2);
          prodCode = rs.getString(5);
          prodDesc = rs.getString(6);
          prodLongDesc = rs.getString(7);
          sizeCode = rs.getString(8);
          sizeDesc = rs.getString(9);
          fmCode = rs.getString(10);
          fmDesc = rs.getString(11);
          chargeWashing = "Y".equals(rs.getString(12));
          String s = rs.getString(13);
          if (!rs.wasNull()) {
            customerOwned = "Y".equals(s);
          } else {
            customerOwned = false;
          }

          // Codes 0 and 2 count as delivered. Every other code counts as not delivered. Code 8
          // additionally counts as a charged return from circulation.
          if(outScanNoDelivery == 0 ||outScanNoDelivery ==  2) {
        	counter++;
            if (!chargeWashing) {
              counterWash++;
            }
            if (customerOwned) {
              counterCog++;
            }
            if (!chargeWashing && customerOwned) {
              counterWashCog++;
            }
            if(isFreeCleanChange) {
            	 // One query per delivered row while free clean change applies. The row counts
            	 // toward the free quantity only if no matching earlier scan exists for the item
            	 // at this timestamp.
            	 hasDeliveryScans= pdDeliveryScan.existsDeliveryScanForFreeCleanChange(ds.getUniqueItemLink().getID(), ds.getScanTimeStamp());
            	if(!hasDeliveryScans) {
            		counterFreeCleanChange++;
            	}
            }
              
          } else if((outScanNoDelivery == 0 ||outScanNoDelivery ==  2)) {
        	counter++;
            if (!chargeWashing) {
              counterWash++;
            }
            if (customerOwned) {
              counterCog++;
            }
            if (!chargeWashing && customerOwned) {
              counterWashCog++;
            }
            if(isFreeCleanChange) {
            	 hasDeliveryScans= pdDeliveryScan.existsDeliveryScanForFreeCleanChange(ds.getUniqueItemLink().getID(), ds.getScanTimeStamp());
            	if(!hasDeliveryScans) {
            		counterFreeCleanChange++;
            	}
            } 
          } else { // outScanNoDelivery is neither 0 nor 2
        	// For the EUT, EUP and URM companies, customer-owned items are counted separately from
        	// other non-delivered items.
        	if (isCustomerEUT && customerOwned){
        		counterNoDeliveryCOG++;
        		if (outScanNoDelivery == 8) {
        			counterChargeReturnFromCircCOG++;
        		}
        	} else {
        		counterNoDelivery++;        		
        	}
        	if (outScanNoDelivery == 8) {
    			counterChargeReturnFromCirc++;
    		}
          }
         
        }
        // Closes the last group, which the loop never closes because no key change follows it.
        // Here the current-row variables equal the prev* values. Unlike the in-loop version,
        // NoDeliveryAmountCOG is also kept when only the OUTSCANNODELIVERY module is active.
        if (loop) {

          PackingNoteLine pnl = new PackingNoteLine();
          addAll = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(deliveryDate, customerID, prevProductID, prevSize, prevFM, weekNo);
          addCog = pdProductListPerCustomer.isProductChargeWashOnlyForCog(deliveryDate, customerID, prevProductID, prevSize, prevFM);
          isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(deliveryDate, customerID, prevProductID, prevSize, prevFM);
          if (!addCog) {
            counterWashCog = 0;
          }
          Product product = new Product(productID);
          SizeDefinition sizeDef = new SizeDefinition(size);
          FinishingMethod fm = new FinishingMethod(finMeth);
          product.setCode(prodCode);
          product.setAllDescriptions(getSession().getCurrentLanguage(), prodDesc);
          DescriptionObject dobj = new DescriptionObject();
          dobj.setDescription(prodLongDesc);
          dobj.setLanguage(getSession().getCurrentLanguage());
          product.addLongDescription(dobj);

          sizeDef.setCode(sizeCode);
          sizeDef.setAllDescriptions(getSession().getCurrentLanguage(), sizeDesc);

          fm.setCode(fmCode);
          fm.setAllDescriptions(getSession().getCurrentLanguage(), fmDesc);

          pnl.setProduct(product);
          pnl.setSizeDefinition(sizeDef);
          pnl.setFinishingMethod(fm);
          
          pnl.setNoDeliveryAmount(hasOutscanNoDelivery || isCustomerEUT ? counterNoDelivery : 0);
          pnl.setChargeReturnFromCirc(isCustomerEUT ? counterChargeReturnFromCirc: 0);
          pnl.setNoDeliveryAmountCOG(hasOutscanNoDelivery || isCustomerEUT ? counterNoDeliveryCOG : 0);  
          pnl.setChargeReturnFromCircCOG(isCustomerEUT ? counterChargeReturnFromCircCOG: 0);

          pnl.setDeliveredAmount(counter);
          pnl.setNoChargeFirstIssue(counterWash - counterWashCog);
          pnl.setNoChargeFirstIssueCog(counterWashCog);
          if (!addAll) {
            pnl.setNoChargeActiveSeason(counter - counterWash);
          }
          if (addCog) {
            pnl.setDeliveredCogQty(counterCog);
          }
          pnl.setPackingSequence(packSeq);
          pnl.setOrigin(2);
          pnl.setPackingNote(new PackingNote(packingNoteID));
          pnl.setDbFlag('I');
          pnl.setSystemUserID(getSysUserID());
          pnl.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
          if (pnl.getNoChargeActiveSeason() > 0) {
            ds.setChargeWashing(false);
          }
          pnl.setQtyFreeCleanChange(isFreeCleanChange ? counterFreeCleanChange : 0);
          al.add(pnl);
        }
        return al;

    }

    /**
     * Classifies the unique items on the delivery scans behind a packing note line. Returns 0 when
     * there are none or on error, 1 when they are only pool items (poolitem = 1), 2 when they are
     * only non-pool items, and 3 when both kinds occur.
     */
    public int hasPackingNoteLineUniqueItems(long packingNoteLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int hasUI = 0;
        try {
            String sqlStatement = "select u.poolitem, count(1) " +
                    " from deliveryscan d, packingnoteline pnl, packingnote pn, uniqueitem u " +
                    "where pnl.packingnoteline_id = ? " +
                    "and pn.packingnote_id = pnl.packingnote_id " +
                    "and d.packingnote_id = pn.packingnote_id " +
                    "and d.distributionpoint_link_id = pn.distributionpoint_id " +
                    "and d.deliverypoint_link_id = pn.deliverypoint_id " +
                    "and d.product_link_id = pnl.product_id " +
                    "and d.sizedefinition_link_id = pnl.sizedefinition_id " +
                    "and d.finishingmethod_id = pnl.finishingmethod_id " +
                    "and d.uniqueitem_link_id = u.uniqueitem_id " +
                    " group by u.poolitem " +
                    " order by u.poolitem ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            rs = stmt.executeQuery();
            boolean bool = false;
            // There is one row per poolitem value, so at most the values 1 and a non-1 value
            // combine to give 3. The loop stops as soon as 3 is reached.
            while (rs.next()) {
                int pool = rs.getInt(1);
                bool = (pool == 1) ? true : false;
                if (bool && hasUI == 0) {
                    hasUI = 1;
                } else if (bool && hasUI == 2) {
                    hasUI = 3;
                    break;
                } else if (!bool && hasUI == 0) {
                    hasUI = 2;
                } else if (!bool && hasUI == 1) {
                    hasUI = 3;
                    break;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return hasUI;
    }

    /**
     * Same classification as hasPackingNoteLineUniqueItems, but it matches general scans through
     * the delivery note number instead of delivery scans, and does not match on finishing method.
     */
    public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int hasUI = 0;
        boolean isPoolUniqueItem;
        try {
            String sqlStatement = "select /*+ index(D XIE25SCAN)*/ u.poolitem, count(1)              " +
                    "  from scan d, packingnoteline pnl, packingnote pn, uniqueitem u    " +
                    " where pnl.packingnoteline_id = ?                                    " +
                    "   and pn.packingnote_id = pnl.packingnote_id                        " +
                    "   and d.deliverynotenumber = pn.notenumber                          " +
                    "   and d.product_link_id = pnl.product_id                            " +
                    "   and d.sizedefinition_link_id = pnl.sizedefinition_id              " +
                    "   and d.uniqueitem_link_id = u.uniqueitem_id                      " +
                    " group by u.poolitem                                              ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                isPoolUniqueItem = (rs.getInt(1) == 1) ? true : false;
                if (isPoolUniqueItem && hasUI == 0) {
                    hasUI = 1;
                } else if ((isPoolUniqueItem && hasUI == 2) || (!isPoolUniqueItem && hasUI == 1)) {
                    hasUI = 3;
                    break;
                } else if (!isPoolUniqueItem && hasUI == 0) {
                    hasUI = 2;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return hasUI;
    }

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

	/**
	 * Adds the given amounts to the line of the given packing note with this
	 * product, size and finishing method.
	 */
	public void updateBulkPackingNoteLine(long packingNoteID, long productID, long sizeID, long finMethID, int toBeDeliveredAmount, int varAmount, int standardAmount)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement = "update PACKINGNOTELINE set " + "TOBEDELIVEREDAMOUNT = TOBEDELIVEREDAMOUNT + ?, "
					+ "VARIATIONAMOUNT = VARIATIONAMOUNT + ?, " + "STANDARDAMOUNT = STANDARDAMOUNT + ?, "
					+ "ACTUALDELIVERY = ACTUALDELIVERY + ?, " + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? "
					+ "where PACKINGNOTE_ID = ? and " + "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and "
					+ "FINISHINGMETHOD_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// These placeholder positions must follow the order of the SQL text above: three
			// amounts, the same amount again for ACTUALDELIVERY, then user, time and the four
			// keys.
			stmt.setInt(index++, toBeDeliveredAmount);
			stmt.setInt(index++, varAmount);
			stmt.setInt(index++, standardAmount);
			stmt.setInt(index++, toBeDeliveredAmount);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(java.time.LocalDateTime.now()));
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finMethID);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * 
	 * @return ID of the bulknote linked to this packing note line
	 */
	public long getBulkNoteID(long packingnotelineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = "select b.bulkpackingnote_id " + "from " + "packingnoteline a,"
					+ "packingnote b "
					+ "where "
					+ "a.packingnote_id = b.packingnote_id and "
					+ "a.packingnoteline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnotelineID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 0L;
			} else {
				return rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0L;
	}

	/**
	 * 
	 * @return flag if a pnl exists on this bulk note with this product, size
	 *         and finishing method
	 */
	public boolean existLineInBulkNote(long bulkNoteID, long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = "select a.packingnoteline_id " + "from "
					+ "packingnoteline a "
					+ "where "
					+ "a.packingnote_id = ? and "
					+ "a.product_id = ? and "
					+ "a.sizedefinition_id = ? and "
					+ "a.finishingmethod_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, bulkNoteID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finishingMethodID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			} else {
				return true;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * When adding or modifying bin note lines then the lines that exist on the
	 * proper bulk note listing must be calculated.
	 * 
	 * DELIVEREDAMOUNT of the bulk note is updated by the sum of generated bin
	 * notes with the same product/size/finishingmethod_id and that are not in a
	 * specific state
	 * 
	 * When the lines exist then update the existing row otherwise create a new
	 * bulk note line.
	 */
	public void synchronizeBulkPackingNoteLineAdd(long bulkNoteID, PackingNoteLine pnlBin) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		long productID = pnlBin.getProduct().getID();
		long sizeID = pnlBin.getSizeDefinition().getID();
		long finishingMethodID = pnlBin.getFinishingMethod().getID();

		try {

			// Rows of the bulk note itself are left out of the sum so the bulk line never counts
			// itself. COALESCE turns an empty sum into 0 instead of NULL. Bin notes with the
			// status looked up below are not counted.
			String sqlStatement = "update PACKINGNOTELINE PNL\n" + 
					"   set PNL.DELIVEREDAMOUNT = COALESCE((select sum(A.DELIVEREDAMOUNT)\n" + 
					"                                        from PACKINGNOTELINE A, PACKINGNOTE B\n" + 
					"                                       where A.PACKINGNOTE_ID = B.PACKINGNOTE_ID\n" + 
					"                                         and B.BULKPACKINGNOTE_ID = ?\n" + 
					"                                         and B.PACKINGNOTE_ID <> B.BULKPACKINGNOTE_ID\n" + 
					"                                         and B.STATUS_ID <> ?\n" + 
					"                                         and A.PRODUCT_ID = ?\n" + 
					"                                         and A.SIZEDEFINITION_ID = ?\n" + 
					"                                         and A.FINISHINGMETHOD_ID = ?),\n" + 
					"                                      0),\n" + 
					"       PNL.SYSTEMUSER_ID   = ?,\n" + 
					"       PNL.TIMESTAMP       = ?\n" + 
					" where PNL.PACKINGNOTE_ID = ?\n" + 
					"   and PNL.PRODUCT_ID = ?\n" + 
					"   and PNL.SIZEDEFINITION_ID = ?\n" + 
					"   and PNL.FINISHINGMETHOD_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, bulkNoteID);
			stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(java.time.LocalDateTime.now()));
			// The bulk note ID is bound twice: once for the bin-note sum and once to select the
			// bulk line to update.
			stmt.setLong(index++, bulkNoteID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index, finishingMethodID);
			
			int linesUpdated = stmt.executeUpdate();
			// No bulk line exists yet for this product, size and finishing method. It is created
			// as a copy of the bin line moved onto the bulk note, so it starts with the bin line's
			// amounts.
			if (linesUpdated == 0) {
				PackingNoteLine pnlBulk = (PackingNoteLine) pnlBin.makeCopy();
				pnlBulk.setPackingNote(new PackingNote(bulkNoteID));
				pnlBulk.setID(create(pnlBulk));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * When deleting a bin note line or changing a amounts of a bin note line
	 * (update) then the DELIVEREDAMOUNT on the corresponding bulk note line
	 * must be updated according the following algorithm:
	 * 
	 * If there are any other bin notes existing on this bulk note with the
	 * given product/size/finishingmethod then update the line otherwise delete
	 * the line since there are no more bin notes existing
	 */
	public void synchronizeBulkPackingNoteLineRemove(long bulkNoteID, PackingNoteLine pnlBin) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

        long productID = pnlBin.getProduct().getID();
        long sizeID = pnlBin.getSizeDefinition().getID();
        long finishingMethodID = pnlBin.getFinishingMethod().getID();

        try {

            // This returns the bulk line only when no other note on this bulk note, apart from the
            // current bin note and notes with origin 6, has the same product, size and finishing
            // method.
            String sqlStatement = "SELECT pnlBulk.packingnoteline_id \n" +
                    "  FROM packingnoteline pnlBulk \n" +
                    " WHERE pnlBulk.Packingnote_Id = ? \n" +
                    "   AND pnlBulk.product_id = ? \n" +
                    "   AND pnlBulk.sizedefinition_id = ? \n" +
                    "   AND pnlBulk.finishingmethod_id = ? \n" +
                    "   AND NOT EXISTS (SELECT 1 FROM packingnoteline pnl, packingnote pn \n" +
                    " WHERE pnl.packingnote_id = pn.packingnote_id \n" +
                    "   AND pn.bulkpackingnote_id = pnlBulk.Packingnote_Id \n" +
                    "   AND pnl.product_id = pnlBulk.Product_Id \n" +
                    "   AND pnl.sizedefinition_id = pnlBulk.Sizedefinition_Id \n" +
                    "   AND pnl.finishingmethod_id = pnlBulk.Finishingmethod_Id \n" +
                    "   AND pn.packingnote_id <> ? \n" +
                    "   AND pn.origin <> ?) \n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, bulkNoteID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingMethodID);
            stmt.setLong(idx++, pnlBin.getPackingNote().getID());
            stmt.setInt(idx++, 6);


            rs = stmt.executeQuery();

            // Nothing else feeds this bulk line, so it is removed as a whole instead of being
            // reduced.
            if (rs.next()) {
                //Remove the bulk pnl
                PackingNoteLine pnlBulk = new PackingNoteLine(rs.getLong(1));
                pnlBulk.setPackingNote(new PackingNote(bulkNoteID));
                remove(pnlBulk);
            } else {
                //Update the bulk pnl
                stmt.close();

                // Subtracts this bin line's delivered amount. For example, a bulk line at 8 with a
                // bin line of 3 becomes 5.
                sqlStatement = "update packingnoteline " +
                        "set " +
                        "deliveredamount = (deliveredamount - ?)," +
                        "systemuser_id = ?, " +
                        "timestamp = ? " +
                        "where " +
                        "packingnote_id = ? and " +
                        "product_id = ? and " +
                        "sizedefinition_id = ? and " +
                        "finishingmethod_id = ? ";
                stmt = con.prepareStatement(sqlStatement);
                idx = 1;
                stmt.setInt(idx++, pnlBin.getDeliveredAmount());
                stmt.setLong(idx++, getSysUserID());
                stmt.setTimestamp(idx++, Timestamp.valueOf(java.time.LocalDateTime.now()));
                stmt.setLong(idx++, bulkNoteID);
                stmt.setLong(idx++, productID);
                stmt.setLong(idx++, sizeID);
                stmt.setLong(idx++, finishingMethodID);

                stmt.executeUpdate();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    protected void actionsBeforeRemove(long parentID, PackingNoteLine po) throws ServerArchipelException {
        actionsBeforeRemovePO(po.getID());
    }

    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        // Reloads the line because only the ID is known here. Product, size, finishing method,
        // packing note and delivered amount are needed for the bulk synchronisation. This must run
        // while the row still exists, since getBulkNoteID reads it through a join.
        PackingNoteLine pnl = new PackingNoteLine(id);
        loadInfo(pnl);

        if (isBinPackingNoteLine(pnl.getID())) {
			long bulkNoteID = getBulkNoteID(pnl.getID());
			synchronizeBulkPackingNoteLineRemove(bulkNoteID, pnl);
		}
	}

	/**
	 * Remove all lines of the packing note where all amounts are zero.
	 * 
	 * Also remove the matching rows from the activestockdelivery table
	 * 
	 */
	public void removeLinesWithDeliveredAmountZero(long packingnoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// first remove rows from activestockdelivery for the list of note
			// lines
			stmt = con.prepareStatement("delete from activestockdelivery where exists (select pnl.packingnoteline_id from packingnoteline pnl "
					+ "\t\t\t\t\t\t\twhere pnl.packingnoteline_id = activestockdelivery.packingnoteline_id and "
					+ "\t\t\t\t\t\t\t\t\t\tpnl.packingnote_id = ? and "
					+ "\t\t\t\t\t\t\t\t\t\tpnl.deliveredamount = 0 and pnl.standardamount = 0 and pnl.variationamount = 0 and pnl.autoreplacementqty = 0 and pnl.noDeliveryAmount = 0 and nvl(pnl.nodeliveryamountcog,0) = 0) ");
			stmt.setLong(1, packingnoteID);
			stmt.executeUpdate();
			stmt.close();
			
			// If there is at least one processed deliveryvariations record with amount < 0 then leave the line
			stmt = con.prepareStatement("delete from PACKINGNOTELINE pnl " +
                    "where pnl.PACKINGNOTE_ID = ? " +
                    "and pnl.DELIVEREDAMOUNT = 0 " +
                    "AND pnl.STANDARDAMOUNT = 0 " +
                    "AND pnl.VARIATIONAMOUNT = 0 " +
                    "AND pnl.AUTOREPLACEMENTQTY = 0 " +
                    "AND pnl.NODELIVERYAMOUNT = 0 " +
                    "AND NVL(NODELIVERYAMOUNTCOG,0) = 0 " +
                    "and not exists (select 1 from deliveryvariations dv where dv.packingnote_id = pnl.packingnote_id and dv.product_id = pnl.product_id and dv.sizedefinition_id = pnl.sizedefinition_id and dv.finishingmethod_id = pnl.finishingmethod_id and dv.processed = ? and dv.amount < 0)");

			stmt.setLong(1, packingnoteID);
			stmt.setString(2, "Y");
			long rowsDeleted = stmt.executeUpdate();

			logger.debug("removeLinesWithDeliveredAmountZero, rowsDeleted: " + rowsDeleted);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Find the origin of a packing note
	 * 
	 */
	public int getOriginPackingNote(long packingnoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select "
					+ "origin "
					+ "from "
					+ "packingnote "
					+ "where "
					+ "packingnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnoteID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			} else {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Returns the lines of the packing notes on the given route with status
	 * code 10 or 20 whose product is stored in an active stock location.
	 */
	public ArrayList<PackingNoteLine> getLinesForActiveStockDelivery(long routeControlID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select " +
                    "b.packingnoteline_id," +
                    "a.packingnote_id," +
                    "a.distributionpoint_id," +
                    "e.department_id," +
                    " f.customer_id,f.customerrelated," +
                    " f.debtor_id," +
                    " f.masteraccount_id," +
                    " f.commoncustomer_id," +
                    " f.othercustomer_id," +
					" b.product_id, b.sizedefinition_id, b.finishingmethod_id, " +
					"b.standardamount, b.variationamount, b.putuptype, c.typeofmerchandise, c.uniquepoolitem, a.stopnumber," +
                    "f.customernumber, f.name, " +
                    "c.code," +
                    getCFsDescriptionSubSelect("b.product_id", "product") + "," +
                    "g.code," +
                    getCFsDescriptionSubSelect("b.sizedefinition_id", "sizedefinition") + "," +
                    "a.notenumber " +
					"from packingnote a, " +
					"packingnoteline b, " +
					"product c ," +
					"distributionpoint d," +
					"department e," +
					"customer f, " +
					"sizedefinition g, " +
					"status s " +
					"where a.routecontrol_id = ? " +
					"and a.packingnote_id = b.packingnote_id " +
					"and b.product_id = c.product_id " +
					"and b.sizedefinition_id = g.sizedefinition_id " +
					"and c.storeactivestocklocation = 'Y' " +
					"and a.distributionpoint_id = d.distributionpoint_id " +
					"and d.department_id = e.department_id " +
					"and e.customer_id = f.customer_id " +
					"and a.status_id = s.status_id " +
					"and (s.code = ? or " +
					"s.code = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, routeControlID);
			stmt.setString(4, "10");
			stmt.setString(5, "20");

			ArrayList<PackingNoteLine> al = new ArrayList<>();
			rs = stmt.executeQuery();
			// Column indexes 1 to 26 follow the select list exactly. The customer fields sit at 20
			// and 21 and the descriptions at 23 and 25.
			while (rs.next()) {
				PackingNoteLine pnl = new PackingNoteLine(rs.getLong(1));
				pnl.setPackingNote(new PackingNote(rs.getLong(2)));
				pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(3)));
				pnl.getPackingNote().getDistributionPoint().setDepartment(new Department(rs.getLong(4)));
				pnl.getPackingNote().getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(5)));
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setCustomerRelated(rs.getInt(6));
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(7)));
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setMasterAccount(new MasterAccount(rs.getLong(8)));
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setCommonCustomer(new Customer(rs.getLong(9)));
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setOtherCustomer(new Customer(rs.getLong(10)));
				pnl.setProduct(new Product(rs.getLong(11)));
				pnl.setSizeDefinition(new SizeDefinition(rs.getLong(12)));
				pnl.setFinishingMethod(new FinishingMethod(rs.getLong(13)));
				pnl.setStandardAmount(rs.getInt(14));
				pnl.setVariationAmount(rs.getInt(15));
				pnl.setPutUpType(rs.getInt(16));
				pnl.getProduct().setTypeOfMerchandise(rs.getInt(17));
				// Only "Y" marks a unique pool item; null or any other value gives false.
				pnl.getProduct().setUniquePoolItem("Y".equals(rs.getString(18)));
				pnl.getPackingNote().setStopNumber(rs.getInt(19));

				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(20));
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(21));
				pnl.getProduct().setCode(rs.getString(22));
                pnl.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(23)));
                pnl.getSizeDefinition().setCode(rs.getString(24));
                pnl.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(25)));

                pnl.getPackingNote().setNoteNumber(rs.getLong(26));
				al.add(pnl);
			}
			return al;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<>();
	}

    /**
     * Returns the lines with put-up type 4 of the packing notes on the given
     * route with status code 10 or 20.
     */
    public ArrayList<PackingNoteLine> getLinesForOutscanPerRoute(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select " +
                    "b.packingnoteline_id," +
                    "a.packingnote_id," +
                    "b.product_id, b.sizedefinition_id, b.finishingmethod_id, b.standardamount, b.variationamount," +
                    "c.code," +
                    getCFsDescriptionSubSelect("b.product_id", "product") + "," +
                    "g.code," +
                    getCFsDescriptionSubSelect("b.sizedefinition_id", "sizedefinition") + "," +
                    "s.code " +
                    " from packingnote a, " +
                    "packingnoteline b, " +
                    "product c, " +
                    "sizedefinition g, " +
                    "status s " +
                    "where a.routecontrol_id = ? " +
                    "and a.packingnote_id = b.packingnote_id " +
                    "and b.product_id = c.product_id " +
                    "and b.sizedefinition_id = g.sizedefinition_id " +
                    "and b.putuptype = 4 " +
                    "and a.status_id = s.status_id " +
                    "and (s.code = ? or " +
                    "s.code = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, routeControlID);
            stmt.setString(4, "10");
            stmt.setString(5, "20");

            ArrayList<PackingNoteLine> al = new ArrayList<>();
            rs = stmt.executeQuery();
            while (rs.next()) {
                PackingNoteLine pnl = new PackingNoteLine(rs.getLong(1));
                pnl.setPackingNote(new PackingNote(rs.getLong(2)));
                pnl.setProduct(new Product(rs.getLong(3)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
                pnl.setStandardAmount(rs.getInt(6));
                pnl.setVariationAmount(rs.getInt(7));

                pnl.getProduct().setCode(rs.getString(8));
                pnl.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(9)));
                pnl.getSizeDefinition().setCode(rs.getString(10));
                pnl.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(11)));
                // Only the status code is filled in; the Status object carries no ID.
                pnl.getPackingNote().setStatus(new Status());
                pnl.getPackingNote().getStatus().setCode(rs.getString(12));
                al.add(pnl);
            }
            return al;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new ArrayList<>();
    }

	/**
	 * Returns null both when the note does not exist and when its reason column is NULL. wasNull
	 * is needed because getLong returns 0 for NULL.
	 */
	public ReasonCode getFreeOfChargeReason(long packingnoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select " +
                    "freeofchargereason_id " +
                    "from " +
                    "packingnote " +
                    "where " +
                    "packingnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnoteID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			} else {
				long id = rs.getLong(1);
				// Without this check a NULL reason would become a ReasonCode with ID 0.
				if (rs.wasNull()) {
					return null;
				}
				return new ReasonCode(id);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	private static String getLockAndGetUpdateInfo() {
		return "select systemuser_id, timestamp from PACKINGNOTELINE where packingnoteline_id = ? for update";
	} 

	@Override
	protected void actionsBeforeCreate(PackingNoteLine obj) throws ServerArchipelException {
		actionsBeforeCreatePO(obj);
	}
	
	@Override
	protected void actionsBeforeCreatePO(PackingNoteLine po) throws ServerArchipelException {
		// Runs the parent's create hook first, then fills in the custom code and description. They
		// are set only when both are empty; if either one is set, both are left as given.
		super.actionsBeforeCreate(po);

		PackingNoteLine pnl = po;

		// Set custom code and description when neither is filled in
		if ((pnl.getCustomCode() == null || 
             "".equals(pnl.getCustomCode())) && 
             (pnl.getCustomDesc() == null || 
             "".equals(pnl.getCustomDesc()))) {
			setCustomCodeAndDesc(po);
		}
		// Plant product settings need the distribution point of the packing note, so they are
		// skipped when the note or its point is missing.
		if (pnl.isDetPlantProductSettings() && pnl.getPackingNote() != null && pnl.getPackingNote().getDistributionPoint() != null) {
			pnl = getProductPlantSettings(pnl, pnl.getPackingNote().getDistributionPoint().getID());
		}
	}

	@Override
	protected void actionsBeforeStore(PackingNoteLine obj) throws ServerArchipelException {
		actionsBeforeStorePO(obj);
	}

    @Override
    protected void actionsBeforeStorePO(PackingNoteLine po) throws ServerArchipelException {
        PackingNoteLine pnl = po;
        // Customer codes are looked up only when both the code and the description are blank, so a
        // line that already carries either one keeps it.
        if ((pnl.getCustomCode() == null || "".equals(pnl.getCustomCode()))
            && (pnl.getCustomDesc() == null || "".equals(pnl.getCustomDesc())))
            this.setCustomCodeAndDesc(po);

        // For a bin line, the definition as it was before this change is read, and that line is
        // removed from its bulk note before the new values are stored.
        if (this.isBinPackingNoteLine(pnl.getID())) {
            PackingNoteLine originalBinNoteLine = this.getOriginalBinPNLDefinition(pnl);
            // No original definition means there is nothing on the bulk note to take away.
            if (originalBinNoteLine != null) {
                long bulkNoteID = this.getBulkNoteID(pnl.getID());
                this.synchronizeBulkPackingNoteLineRemove(bulkNoteID, originalBinNoteLine);
            }
        }
    }
    /**
     * Fills the customer's own code and description for the line's product, size and finishing
     * from the customer product list valid on the delivery date. Any failure is passed to the
     * exception handler and leaves the line unchanged.
     */
    private void setCustomCodeAndDesc(PersistentObject po) throws ServerArchipelException {
        PackingNoteLine pnl = (PackingNoteLine)po;
        if (pnl == null) return;
        // The generic size is the fallback when the customer list has no entry for the exact size.
        long sizeStarID = this.pdSizeDefinition.getSizeStarID();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long customerID = -1;
        try {
            // The packing note is needed for its delivery date, distribution point and customer,
            // so it is loaded here if it is missing.
            if (pnl.getPackingNote() == null) this.loadInfo(pnl);
            // Without a distribution point no customer can be found, so the line is left as it is.
            if (pnl.getPackingNote().getDistributionPoint() == null) return;
            // The note's own customer takes precedence. Only when it has none is the customer
            // found through the distribution point.
            if (pnl.getPackingNote().getCustomer() != null)
                customerID = pnl.getPackingNote().getCustomer().getID();
            else
                customerID = this.pdDistributionPoint.getCustomerOfDistributionPoint(pnl.getPackingNote().getDistributionPoint().getID());
            // First the exact size definition, then the generic size, ordered by that priority
            String sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ a.customcode, a.customdescription, 1, \n" +
            "        a.product_id, a.sizedefinition_id, a.finishingmethod_id,\n" +
            "        a.productlistpercustomer_id, a.dateactive, a.dateinactive, a.timestamp\n" +
            "  \t\t\tfrom productlistpercustomer a \n" +
            "  \t\t\twhere a.product_id = ? \n" +
            "  \t\t\t  and a.sizedefinition_id = ? \n" +
            "  \t\t\t  and a.finishingmethod_id = ? \n" +
            "         and a.customer_id = ? \n" +
            "    \t\t  and ? between a.dateactive and a.dateinactive \n" +
            "         and (a.customcode is not null or a.customdescription is not null) \n" +
            "union all \n" +
            "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ a.customcode, a.customdescription, 2, \n" +
            "        a.product_id, a.sizedefinition_id, a.finishingmethod_id,\n" +
            "        a.productlistpercustomer_id, a.dateactive, a.dateinactive, a.timestamp\n" +
            "  \t\t\tfrom productlistpercustomer a \n" +
            "  \t\t\twhere a.product_id = ? \n" +
            "  \t\t\t  and a.sizedefinition_id = ? \n" +
            "  \t\t\t  and a.finishingmethod_id = ? \n" +
            "         and a.customer_id = ? \n" +
            "    \t\t  and ? between a.dateactive and a.dateinactive \n" +
            "         and (a.customcode is not null or a.customdescription is not null) \n" +
            "order by 3";
  			// The constant in the third column is 1 for the exact size and 2 for the generic size.
  			// Ordering by it puts an exact size match first, so only the first row is read.
  			stmt = con.prepareStatement(sqlStatement);
  			// The ten parameters are two identical blocks of five, one per half of the union. The
  			// second block differs only in using the generic size. They must stay in this order.
  			int i = 1;
  			stmt.setLong(i++, pnl.getProduct().getID());
  			stmt.setLong(i++, pnl.getSizeDefinition().getID());
  			stmt.setLong(i++, pnl.getFinishingMethod().getID());
            stmt.setLong(i++, customerID);
            stmt.setDate(i++, pnl.getPackingNote().getDeliveryDate());
  			stmt.setLong(i++, pnl.getProduct().getID());
  			stmt.setLong(i++, sizeStarID);
  			stmt.setLong(i++, pnl.getFinishingMethod().getID());
            stmt.setLong(i++, customerID);
            stmt.setDate(i++, pnl.getPackingNote().getDeliveryDate());
            rs = stmt.executeQuery();
            // With no matching row, the code and description stay blank.
            if (rs.next()) {
                pnl.setCustomCode(rs.getString(1));
                pnl.setCustomDesc(rs.getString(2));
            }
        } catch(Exception e) {
    		ExceptionHandlerServer.handle(e);
            return;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }
	/**
	 * Returns the id of the line with this note, product, size and finishing. Zero means there is
	 * no such line, and it is also returned after a handled error, so callers cannot tell the two
	 * apart.
	 */
	public long getPackingNoteLine(long packingnoteID,	long productID, long sizeID, long finishingID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
            "select a.packingnoteline_id " +
            "from packingnoteline a " +
            "where a.packingnote_id = ? and a.product_id = ? and a.sizedefinition_id = ? and a.finishingmethod_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return 0;
            return rs.getLong(1);
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds one line per product code for the printed delivery note, with descriptions in the
     * customer's language. Rows that share a product code, such as different sizes or finishings,
     * are merged into one line.
     */
    public ArrayList getDeliveryNoteLinesForAsciiPrinting(long packingnoteID, long custLanguageID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            String sqlStatement = "select l.packingnoteline_id, l.product_id, pg.productgroup_id, pg.code pg_code, " +
            "       (select pgd.description from productgroup_desc pgd " +
            "        where pgd.productgroup_id = pg.productgroup_id and " +
            "              pgd.language_id = " + custLanguageID + ") pg_desc, " +
            "       p.code prod_code, l.customcode, l.customdescription, " +
            "       (select pd.description from product_desc pd " +
            "        where pd.product_id = p.product_id and " +
            "              pd.language_id = " + custLanguageID + ") prod_desc, " +
            "       p.registrationunit_id, ru.code ru_code, " +
            "       (select rud.description from registrationunit_desc rud " +
            "        where rud.registrationunit_id = ru.registrationunit_id and " +
            "              rud.language_id = " + custLanguageID + ") ru_desc, " +
            "       l.tobedeliveredamount, l.deliveredamount, " +
            "       l.standardamount, l.variationamount, " +
            "       (select sum(t.amount) from deliveryvariations t " +
            "                 where t.product_id = l.product_id " +
            "                  and t.sizedefinition_id = l.sizedefinition_id " +
            "                  and t.finishingmethod_id = l.finishingmethod_id " +
            "                  and t.origin = 1 " +
            "                  and t.packingnote_id = l.packingnote_id) countAmt, " +
            "       p.pack isPack " +
            "       , (select sum(t.amount) from deliveryvariations t " +
            "                 where t.product_id = l.product_id " +
            "                  and t.sizedefinition_id = l.sizedefinition_id " +
            "                  and t.finishingmethod_id = l.finishingmethod_id " +
            "                  and t.origin = 3 " +
            "                  and t.packingnote_id = l.packingnote_id) countAmt2" +
            " from packingnoteline l, product p, sizedefinition s, finishingmethod f, " +
            "     productgroup pg, registrationunit ru " +
            "where l.product_id = p.product_id " +
            "      and l.sizedefinition_id = s.sizedefinition_id " +
            "      and l.finishingmethod_id = f.finishingmethod_id " +
            "      and pg.productgroup_id = p.productgroup_id " +
            "      and ru.registrationunit_id = p.registrationunit_id " +
            "      and l.packingnote_id = ? order by p.code ";
            // The query sorts by product code. Merging compares each row only with the previous
            // one, so it relies on that order: without it the same code could produce several
            // lines.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            rs = stmt.executeQuery();
            // Starts empty so that the first row always opens a new line.
            String oldCode = "";
            String newCode = "";
            PackingNoteLine line = null;
            while(rs.next()) {
                newCode = rs.getString(6);
                if (oldCode.equals(newCode)) {
                    if (line != null) {
                        // Amounts of a row with the same product code are added to the line
                        // already built for that code.
                        line.setToBeDeliveredAmount(line.getToBeDeliveredAmount()+rs.getInt(13));
                        line.setDeliveredAmount(line.getDeliveredAmount()+rs.getInt(14));
                        line.setStandardAmount(line.getStandardAmount()+rs.getInt(15));
                        line.setVariationAmount(line.getVariationAmount()+rs.getInt(16));
                        //Replacement and automatic replacement quantities
                        int qty = rs.getInt(17);
                        if (!rs.wasNull()) line.setReplacementQty(line.getReplacementQty() + qty);
                        qty = rs.getInt(19);
                        if (!rs.wasNull()) line.setAutoReplacementQty(line.getAutoReplacementQty() + qty);
                    }
                } else {
                    // The first row of a product code supplies the product, group, unit, custom
                    // code and descriptions. Later rows with that code only add amounts, so their
                    // custom code and description are ignored.
                    line = new PackingNoteLine(rs.getLong(1));
                    line.setProduct(new Product(rs.getLong(2)));
                    line.getProduct().setProductGroup(new ProductGroup(rs.getLong(3)));
                    line.getProduct().getProductGroup().setCode(rs.getString(4));
                    line.getProduct().getProductGroup().addDescription(new DescriptionObject('X', new Language(custLanguageID), rs.getString(5)));
                    line.getProduct().setCode(rs.getString(6));
                    line.setCustomCode(rs.getString(7));
                    line.setCustomDesc(rs.getString(8));
                    line.getProduct().addDescription(new DescriptionObject('X', new Language(custLanguageID), rs.getString(9)));
                    line.getProduct().setRegistrationUnit(new RegistrationUnit(rs.getLong(10)));
                    line.getProduct().getRegistrationUnit().setCode(rs.getString(11));
                    line.getProduct().getRegistrationUnit().addDescription(new DescriptionObject('X', new Language(custLanguageID), rs.getString(12)));
                    line.setToBeDeliveredAmount(rs.getInt(13));
                    line.setDeliveredAmount(rs.getInt(14));
                    line.setStandardAmount(rs.getInt(15));
                    line.setVariationAmount(rs.getInt(16));
                    //Replacement and automatic replacement quantities
                    int qty = rs.getInt(17);
                    // A null sum, meaning no variations, is stored as zero.
                    if (!rs.wasNull()) line.setReplacementQty(qty);
                    else line.setReplacementQty(0);
                    boolean isPack = "Y".equals(rs.getString(18));
                    line.getProduct().setPack(isPack);
                    // Pack contents are loaded once per product code, only for products flagged
                    // 'Y' as packs.
                    if (isPack) line.getProduct().setAllPackContents(this.pdPackContents.getPackContentsForASCIIDeliveryNote(line.getProduct().getID(), custLanguageID));
                    //Automatic replacement quantity
                    qty = rs.getInt(19);
                    if (!rs.wasNull()) line.setAutoReplacementQty(qty);
                    else line.setAutoReplacementQty(0);
                    result.add(line);
                    oldCode = newCode;
                }
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        }finally{
            DbUtils.close(rs, stmt);
        }
        return result;
	}

    /**
     * Fills the packing sequence, bundle quantity, maximum cart quantity, packing group and
     * packing product type for the line. Plant settings are preferred over product defaults. It
     * tries three lookups in turn: the customer product list with the exact size, then with the
     * special size, and finally the product size without the customer list. If all three find
     * nothing, the line is returned unchanged.
     */
    private PackingNoteLine old_getProductPlantSettings(PackingNoteLine pnl, long dipID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int bundleSize = 0;
        String sqlStatement = null;
        try {
            //Get the packingsequence and customised bundlesize, if they exist
            sqlStatement =" select "+
            "coalesce((select plantproductsettings.packingsequence from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingsequence), "+
            "productlistpercustomer.custombundlesize, "+
            "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and productsize.sizedefinition_id = ?), "+
            "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and productsize.sizedefinition_id = ?), "+
            "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1),"+
            "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1), "+
            "product.packingamount, "+
            "coalesce((select plantproductsettings.maxcartqty from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.maxcartqty), "+
            "coalesce((select plantproductsettings.packinggroup from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packinggroup), "+
            "coalesce((select plantproductsettings.packingproducttype from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingproducttype) "+
            "from product, productlistpercustomer, department, distributionpoint "+
            "where product.product_id = ? "+
            "and productlistpercustomer.customer_id = department.customer_id "+
            "and department.department_id = distributionpoint.department_id "+
            "and distributionpoint.distributionpoint_id = ? "+
            "and productlistpercustomer.product_id = product.product_id "+
            "and productlistpercustomer.sizedefinition_id = ? and productlistpercustomer.finishingmethod_id = ? "+
            "and productlistpercustomer.dateinactive >= ? "+
            "and productlistpercustomer.dateactive <= ? ";
                stmt = con.prepareStatement(sqlStatement);
                // Eighteen parameters, bound in placeholder order. Six of them are the current
                // plant, and both date parameters are today, so only entries active today count.
                int index = 1;
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, this.pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, this.pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, dipID);
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, pnl.getFinishingMethod().getID());
                // Today is used here, not the note's delivery date.
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));

                rs = stmt.executeQuery();
                if (rs.next() == false) {
                    // Retry with the special size
                    index = 1;
                    stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    stmt.setLong(index++, this.pdProductListPerCustomer.getSpecialSizeID());
                    stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, this.pdProductListPerCustomer.getSpecialSizeID());
                    stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, dipID);
                    stmt.setLong(index++, this.pdProductListPerCustomer.getSpecialSizeID());
                    stmt.setLong(index++, pnl.getFinishingMethod().getID());
                    stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                    stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                    rs = stmt.executeQuery();
                    if (rs.next() == false) {
                        // Neither customer list lookup matched, so the last lookup reads plain
                        // product size data with its own five-column layout.
                        stmt.close();
                        //Get the packingsequence and bundlesize
                        sqlStatement =" select "+
                        "coalesce((select plantproductsettings.packingsequence from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingsequence), productsize.PACKINGAMOUNT, coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1), product.packingamount, "+
                        "coalesce((select plantproductsettings.maxcartqty from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.maxcartqty), "+
                        "coalesce((select plantproductsettings.packinggroup from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packinggroup), "+
                        "coalesce((select plantproductsettings.packingproducttype from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingproducttype) "+
                        "from product, productsize "+
                        "where product.product_id = ? "+
                        "and productsize.product_id = product.product_ID "+
                        "and productsize.sizedefinition_id = ? ";
                        stmt = con.prepareStatement(sqlStatement);
                        // Nine parameters: columns 1, 3, 5, 6 and 7 each take the plant, column 3
                        // also takes product and size, and the where clause takes product and
                        // size.
                        index = 1;
                        stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                        stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                        stmt.setLong(index++, pnl.getProduct().getID());
                        stmt.setLong(index++, pnl.getSizeDefinition().getID());
                        stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                        stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                        stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                        stmt.setLong(index++, pnl.getProduct().getID());
                        stmt.setLong(index++, pnl.getSizeDefinition().getID());
                        rs = stmt.executeQuery();

                        if (rs.next()) {
                            pnl.setPackingSequence(rs.getInt(1));
                            // In this layout the plant amount (column 3) wins when it is zero or
                            // more. Otherwise the product size amount is used if it is positive,
                            // and otherwise the product amount. For example, -1, 12, 10 gives 12.
                            bundleSize = rs.getInt(3);
                            if (bundleSize >= 0) pnl.setBundleQty(bundleSize);
                            else {
                                bundleSize = rs.getInt(2);
                                if (bundleSize > 0) pnl.setBundleQty(bundleSize);
                                else pnl.setBundleQty(rs.getInt(4));
                            }
                            pnl.getProduct().setMaxCartQty(rs.getInt(5));
                            pnl.getProduct().setPackingGroup(rs.getInt(6));
                            pnl.getProduct().setPackingProductType(rs.getInt(7));
                            return pnl;
                        } else {
                            return pnl;
                        }
                    }
                }
            // Reached when one of the customer list lookups returned a row.
            pnl.setPackingSequence(rs.getInt(1));
            // Bundle quantity priority: a positive customer bundle size, then the plant amount for
            // the exact size, then the plant amount for the special size, then the product size
            // amounts, then the product amount. getInt returns 0 for SQL null, so a missing
            // customer bundle size falls through. Plant amounts are accepted at zero because -1
            // marks "no setting", while the other amounts must be positive. For example, 0, 5, 10,
            // 15 gives 5 from the product size.
            bundleSize = rs.getInt(2);
            if (bundleSize > 0) pnl.setBundleQty(bundleSize);
            else {
                bundleSize = rs.getInt(5);
                if (bundleSize >= 0) pnl.setBundleQty(bundleSize);
                    else {
                        bundleSize = rs.getInt(6);
                        if (bundleSize >= 0) pnl.setBundleQty(bundleSize);
                        else {
                            bundleSize = rs.getInt(3);
                            if (bundleSize > 0) pnl.setBundleQty(bundleSize);
                            else {
                                bundleSize = rs.getInt(4);
                                if (bundleSize > 0) pnl.setBundleQty(bundleSize);
                                else pnl.setBundleQty(rs.getInt(7));
                            }
                        }
                    }
            }
            pnl.getProduct().setMaxCartQty(rs.getInt(8));
            pnl.getProduct().setPackingGroup(rs.getInt(9));
            pnl.getProduct().setPackingProductType(rs.getInt(10));
            return pnl;
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return pnl;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }

    public PackingNoteLine getProductPlantSettings(PackingNoteLine pnl, long dipID) throws ServerArchipelException {
        String customerCode = databaseSettingsCache.getCompanyShortName();
        boolean isCustomerANG = CustomerCode.ANG.getCode().equalsIgnoreCase(customerCode);
        boolean isCustomerSHL = CustomerCode.SHL.getCode().equalsIgnoreCase(customerCode);
        boolean isCustomerTLK = CustomerCode.TLK.getCode().equalsIgnoreCase(customerCode);
        boolean isCustomerCLU = CustomerCode.CLU.getCode().equalsIgnoreCase(customerCode);

        boolean hasLoadOptimiser = systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);

        // These companies keep the older lookup, and none of the logic below applies to them.
        if (isCustomerANG || isCustomerSHL || isCustomerTLK || isCustomerCLU) {   // cfr old query
            return old_getProductPlantSettings(pnl, dipID);
        }

        // 1. Product - Plant settings.
        // 2. If special size for this customer: Specialsize /plant / product - Size Settings.
        // 3. If specialsize: Specialsize-product specific size settings.
        // 4. Else: Product specific size settings, default PackingAmount
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int bundleSize = 0;
        String sqlStatement = null;
        try {
            sqlStatement =
                    " select coalesce((select plantproductsettings.packingsequence from plantproductsettings where " +
                            "plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), " +
                            "product.packingsequence), " +
                            "productlistpercustomer.custombundlesize, " +
                            "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and " +
                            "productsize.sizedefinition_id = ?), " +
                            "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and " +
                            "productsize.sizedefinition_id = ?), " +
                            "coalesce((select plantproductsizesettings.packingamount" +
                            " from plantproductsizesettings where " +
                            "plantproductsizesettings.plant_id = ? and " +
                            "plantproductsizesettings.product_id = ? and " +
                            "plantproductsizesettings.sizedefinition_id = ?), -1)," +
                            "coalesce((select plantproductsizesettings.packingamount" +
                            " from plantproductsizesettings where " +
                            "plantproductsizesettings.plant_id = ? and " +
                            "plantproductsizesettings.product_id = ? and " +
                            "plantproductsizesettings.sizedefinition_id = ?), -1), " +
                            "product.packingamount, coalesce((select plantproductsettings.packinggroup " +
                            "from plantproductsettings where plantproductsettings.plant_id = ? and " +
                            "plantproductsettings.product_id = product.product_id), product.packinggroup)," +
                            " coalesce((select plantproductsettings.packingproducttype " +
                            "from plantproductsettings where plantproductsettings.plant_id = ? and " +
                            "plantproductsettings.product_id = product.product_id), product.packingproducttype)," +
                            " decode (customer.usesbundles, 'Y', 'Y', department.standardpackamount) usesbundles " +
                            "from product, productlistpercustomer, department, distributionpoint, customer " +
                            "where product.product_id = ? and " +
                            "productlistpercustomer.customer_id = department.customer_id and " +
                            "department.department_id = distributionpoint.department_id and " +
                            "distributionpoint.distributionpoint_id = ? and " +
                            "productlistpercustomer.product_id = product.product_id and " +
                            "productlistpercustomer.sizedefinition_id = ? and " +
                            "productlistpercustomer.finishingmethod_id = ? and " +
                            "productlistpercustomer.dateinactive >= ? and " +
                            "productlistpercustomer.dateactive <= ? and " +
                            "customer.customer_id = productlistpercustomer.customer_id";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Seventeen parameters bound in placeholder order: plant, line size, special size,
            // then plant/product/line size and plant/product/special size for the two plant size
            // lookups, plant twice for group and type, product, distribution point, list size,
            // finishing method, and today twice for the active window. Keep this order in step
            // with the SQL text.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());  // eerste vraagteken
            stmt.setLong(index++, pnl.getSizeDefinition().getID());
            stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, pnl.getProduct().getID());
            stmt.setLong(index++, pnl.getSizeDefinition().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, pnl.getProduct().getID());
            stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, pnl.getProduct().getID());
            stmt.setLong(index++, dipID);
            stmt.setLong(index++, pnl.getSizeDefinition().getID());
            stmt.setLong(index++, pnl.getFinishingMethod().getID());
            // Today is compared inclusively on both ends, so a list entry that becomes active or
            // inactive today still matches.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            // No row means no active customer product list entry for this size/finishing
            // method/distribution point today. The same statement is re-run with only the
            // second-size parameters (3, 9 and 14) swapped for the size-star id. Parameter 14 also
            // becomes the list lookup size, so the retry matches a size-star list entry instead of
            // the line size.
            if (!rs.next()) {
                // if we don't succeed for special size, retry with normal size
                index = 1;
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());  // eerste vraagteken
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, dipID);
                stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
                stmt.setLong(index++, pnl.getFinishingMethod().getID());
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                rs = stmt.executeQuery();
                // Neither query found a list entry. The customer's bundle flag is now read by
                // distribution point alone, and then plant and product settings are read without
                // any customer join.
                if (!rs.next()) {
                    DbUtils.close(rs, stmt);
                    String customerUsesBundles = null;
                    sqlStatement = "select decode (C.USESBUNDLES, 'Y', 'Y', D.STANDARDPACKAMOUNT)\n" +
                            "               from DISTRIBUTIONPOINT DP\n" +
                            "               join DEPARTMENT D\n" +
                            "                 on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
                            "               join CUSTOMER C\n" +
                            "                 on D.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                            "              where DP.DISTRIBUTIONPOINT_ID = ?";
                    stmt = con.prepareStatement(sqlStatement);
                    index = 1;
                    // The index is left at 1 on purpose, so it serves both as the only parameter
                    // position and as the result column read below.
                    stmt.setLong(index, dipID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        customerUsesBundles = rs.getString(index);
                    }

                    DbUtils.close(rs, stmt);

                    sqlStatement =
                            " select coalesce((select plantproductsettings.packingsequence from plantproductsettings where " +
                                    "plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), " +
                                    "product.packingsequence), " +
                                    "productsize.PACKINGAMOUNT, " +
                                    "coalesce((select plantproductsizesettings.packingamount" +
                                    " from plantproductsizesettings where " +
                                    "plantproductsizesettings.plant_id = ? and " +
                                    "plantproductsizesettings.product_id = ? and " +
                                    "plantproductsizesettings.sizedefinition_id = ?), -1), " +
                                    "product.packingamount, coalesce((select plantproductsettings.packinggroup " +
                                    "from plantproductsettings where plantproductsettings.plant_id = ? and " +
                                    "plantproductsettings.product_id = product.product_id), product.packinggroup)," +
                                    " coalesce((select plantproductsettings.packingproducttype " +
                                    "from plantproductsettings where plantproductsettings.plant_id = ? and " +
                                    "plantproductsettings.product_id = product.product_id), product.packingproducttype)" +
                                    " from product, productsize " +
                                    "where product.product_id = ? and " +
                                    "productsize.product_id = product.product_ID and " +
                                    "productsize.sizedefinition_id = ? ";
                    stmt = con.prepareStatement(sqlStatement);
                    index = 1;
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());  // eerste vraagteken
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    rs = stmt.executeQuery();
                    // If the product has no productsize row for this size, pnl comes back
                    // unchanged apart from what was already set on it.
                    if (rs.next()) {
                        pnl.setPackingSequence(rs.getInt(1));
                        if("N".equals(customerUsesBundles) && hasLoadOptimiser){
                            //bundlesize altijd 1
                            pnl.setBundleQty(1);
                        } else {
                            // This fallback query has no customer columns, so the column map is
                            // different: 1 sequence, 2 product size amount, 3 plant size amount
                            // (-1 when no row), 4 product amount, 5 group, 6 product type. A plant
                            // value of 0 is accepted here, but a product size amount of 0 is not.
                            bundleSize = rs.getInt(3);
                            if (bundleSize >= 0) {
                                pnl.setBundleQty(bundleSize);
                            } else {
                                bundleSize = rs.getInt(2);
                                if (bundleSize > 0) {
                                    pnl.setBundleQty(bundleSize);
                                } else {
                                    pnl.setBundleQty(rs.getInt(4));
                                }
                            }
                        }
                        pnl.getProduct().setPackingGroup(rs.getInt(5));
                        pnl.getProduct().setPackingProductType(rs.getInt(6));
                    }
                    return pnl;
                }
            }
            // Reached when the first or the retry query returned a row. Column map: 1 sequence, 2
            // custom bundle size, 3 and 4 product size packing amounts for the line size and the
            // second size, 5 and 6 plant size packing amounts (-1 when no row), 7 product packing
            // amount, 8 group, 9 product type, 10 usesbundles.
            pnl.setPackingSequence(rs.getInt(1));
            String customerUsesBundles = rs.getString(10);
            // Only an explicit "N" from the customer/department decode forces 1, and only when the
            // load optimiser module is active. A null value falls through to the normal precedence
            // chain.
            if("N".equals(customerUsesBundles) && hasLoadOptimiser){
                //bundlesize altijd 1
                pnl.setBundleQty(1);
            } else {
                // Bundle quantity precedence: a positive customer bundle size wins. Next come the
                // plant size settings, where 0 counts as a valid value because only the -1 default
                // is rejected. Then positive product size amounts, then the product default.
                // Example: custom 0, plant size -1, plant second size 0 gives a bundle quantity of
                // 0.
                bundleSize = rs.getInt(2);
                if (bundleSize > 0) {
                    pnl.setBundleQty(bundleSize);
                } else {
                    bundleSize = rs.getInt(5);
                    if (bundleSize >= 0) {
                        pnl.setBundleQty(bundleSize);
                    } else {
                        bundleSize = rs.getInt(6);
                        if (bundleSize >= 0) {
                            pnl.setBundleQty(bundleSize);
                        } else {
                            bundleSize = rs.getInt(3);
                            if (bundleSize > 0) {
                                pnl.setBundleQty(bundleSize);
                            } else {
                                bundleSize = rs.getInt(4);
                                if (bundleSize > 0) {
                                    pnl.setBundleQty(bundleSize);
                                } else {
                                    pnl.setBundleQty(rs.getInt(7));
                                }
                            }
                        }
                    }
                }
            }
            pnl.getProduct().setPackingGroup(rs.getInt(8));
            pnl.getProduct().setPackingProductType(rs.getInt(9));
            return pnl;
        } catch (Exception e) {
            // Any failure is passed to the handler, and pnl is returned as it stood at that point,
            // possibly partly filled.
            ExceptionHandlerServer.handle(e);
            return pnl;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void loadInfoRelatedToMaxCartQty(PackingNoteLine pnl, PackingNote pn, int settingProductTransportArticles) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // A transport article only takes part when the setting equals 1 and the note has one.
        // Otherwise -1 removes the odd-numbered branches from the union.
        long transportArticleID = (settingProductTransportArticles == 1 && pn.getTransportArticle() != null ? pn.getTransportArticle().getID() : -1);
        try {
            // A union with a priority number in column 1, ordered by that number, so the first row
            // is the most specific positive MAXCARTQTY. Each branch that is left out also removes
            // its parameters below, and the binding order must follow the branch order exactly.
            // Every branch filters MAXCARTQTY > 0, so no row means no limit is set and the product
            // is left unchanged.
            sqlStatement =
                    // 1. Per trans article
                    (transportArticleID > 0 ? "(select 1, PPSTA.MAXCARTQTY " +
                            "   from PLANTPRODUCTSIZETRANSPARTICLE PPSTA " +
                            "  where PPSTA.PLANT_ID = ? " +
                            "    and PPSTA.PRODUCT_ID = ? " +
                            "    and PPSTA.SIZEDEFINITION_ID = ? " +
                            "    and PPSTA.TRANSPORTARTICLE_ID = ? " +
                            "    and PPSTA.MAXCARTQTY > 0)" +
                            "union all " : "") +
                    // 2. Per size en plant
                    "(select 2, PPSS.MAXCARTQTY " +
                    "   from PLANTPRODUCTSIZESETTINGS PPSS " +
                    "  where PPSS.PLANT_ID = ? " +
                    "    and PPSS.PRODUCT_ID = ? " +
                    "    and PPSS.SIZEDEFINITION_ID = ? " +
                    "    and PPSS.MAXCARTQTY > 0) union all " +
                    // 3. Per trans article en size ongeacht plant
                    (transportArticleID > 0 ? "(select 3, PSTA.MAXCARTQTY " +
                            "   from PRODUCTSIZETRANSPARTICLE PSTA " +
                            "  where PSTA.PRODUCT_ID = ? " +
                            "    and PSTA.SIZEDEFINITION_ID = ? " +
                            "    and PSTA.TRANSPORTARTICLE_ID = ? " +
                            "    and PSTA.MAXCARTQTY > 0) union all  " : "") +
                    // 4. Per size
                    "(select 4, PS.MAXCARTQTY " +
                    "   from PRODUCTSIZE PS " +
                    "  where PS.PRODUCT_ID = ? " +
                    "    and PS.SIZEDEFINITION_ID = ? " +
                    "    and PS.MAXCARTQTY > 0) union all " +
                    // 5. Per trans article en plant
                    (transportArticleID > 0 ? "(select 5, PPTA.MAXCARTQTY " +
                            "   from PLANTPRODUCTTRANSPORTARTICLE PPTA " +
                            "  where PPTA.PLANT_ID = ? " +
                            "    and PPTA.PRODUCT_ID = ? " +
                            "    and PPTA.TRANSPORTARTICLE_ID = ? " +
                            "    and PPTA.MAXCARTQTY > 0) union all  " : "") +
                    // 6. Per plant
                    "(select 6, PP.MAXCARTQTY " +
                    "   from PLANTPRODUCTSETTINGS PP " +
                    "  where PP.PLANT_ID = ? " +
                    "    and PP.PRODUCT_ID = ? " +
                    "    and PP.MAXCARTQTY > 0) union all " +
                    // 7. Per trans article
                    (transportArticleID > 0 ? "(select 7, PTA.MAXCARTQTY " +
                            "   from PRODUCTTRANSPORTARTICLE PTA " +
                            "  where PTA.PRODUCT_ID = ? " +
                            "    and PTA.TRANSPORTARTICLE_ID = ? " +
                            "    and PTA.MAXCARTQTY > 0) union all  " : "") +
                    // 8. Default
                    "(select 8, P.MAXCARTQTY " +
                    "   from PRODUCT P " +
                    "  where P.PRODUCT_ID = ? " +
                    "    and P.MAXCARTQTY > 0) order by 1 ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
            long productID = pnl.getProduct().getID();
            long sizeDefinitionID = pnl.getSizeDefinition().getID();

            if (transportArticleID > 0) {
                // 1. Per trans article
                stmt.setLong(index++, plantID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, transportArticleID);
            }
            // 2. Per size en plant
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            if (transportArticleID > 0) {
                // 3. Per trans article en size ongeacht plant
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, transportArticleID);
            }
            // 4. Per size
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            if (transportArticleID > 0) {
                // 5. Per trans article en plant
                stmt.setLong(index++, plantID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, transportArticleID);
            }
            // 6. Per plant
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, productID);
            if (transportArticleID > 0) {
                // 7. Per trans article
                stmt.setLong(index++, productID);
                stmt.setLong(index++, transportArticleID);
            }
            // Parameter for branch 8, the product default.
            stmt.setLong(index++, productID);
            // 8. Default
            rs = stmt.executeQuery();
            if (rs.next()) {
                // odd sequence numbers come from the transport article tables
                boolean fromTransportArticleTables = (rs.getInt(1) % 2 != 0);
                int maxCartQty = rs.getInt(2);
                pnl.getProduct().setMaxCartQty(maxCartQty);
                // A bundle quantity of 0 is raised to 1 before dividing, so the division below
                // never sees zero. Note that this also changes the line's bundle quantity.
                if (pnl.getBundleQty() == 0) {
                    pnl.setBundleQty(1);
                }
                // The cart maximum is stored in bundles, using integer division. Example: 25
                // pieces with a bundle of 10 gives 2.
                pnl.getProduct().setMaxCartQty(pnl.getProduct().getMaxCartQty() / pnl.getBundleQty());
                if (transportArticleID > 0 && fromTransportArticleTables) {
                    pnl.setIgnoreVolumeFactorFromTransportArticle(true);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns lines from packing notes in status PN/30 for the customer between fromDate and
     * toDate, inclusive. Each line's product/size/finishing combination must have an average-based
     * standard delivery line active on toDate. Results are ordered by distribution point, product,
     * size, finishing method, then by day (stdBasedOn != 1) or by year and week (stdBasedOn == 1).
     */
    public List<PackingNoteLine> getAllLinesForAverageCalcDelStd(long customerID, Date fromDate, Date toDate, int stdBasedOn, int settingAvgBasedCalc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList result = new ArrayList();
            sqlStatement = "select PACKINGNOTE.DISTRIBUTIONPOINT_ID, PACKINGNOTELINE.PRODUCT_ID, " +
                    "PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, " +
                    (stdBasedOn == 1 ? " " : "PACKINGNOTE.DAYNUMBER, ") +
                    (stdBasedOn == 1 ? "PACKINGNOTE.YEAR, " : " ") +
                    (stdBasedOn == 1 ? "PACKINGNOTE.WEEK, " : " ") +
                    (settingAvgBasedCalc == 1 ? "PACKINGNOTELINE.DELIVEREDAMOUNT " : "PACKINGNOTELINE.TOBEDELIVEREDAMOUNT ") +
                    "from PACKINGNOTE, PACKINGNOTELINE, DISTRIBUTIONPOINT, DEPARTMENT, STATUS " +
                    "WHERE PACKINGNOTE.STATUS_ID = STATUS.STATUS_ID AND STATUS.STATUSTYPE = 'PN' " +
                    "AND STATUS.CODE = '30' AND " +
                    "PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
                    "AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
                    "AND DEPARTMENT.CUSTOMER_ID = ? " +
                    "AND PACKINGNOTE.DELIVERYDATE BETWEEN ? AND ? " +
                    "AND PACKINGNOTE.PACKINGNOTE_ID = PACKINGNOTELINE.PACKINGNOTE_ID " +
                    (settingAvgBasedCalc == 1 ? "AND PACKINGNOTELINE.DELIVEREDAMOUNT > 0 " : "AND PACKINGNOTELINE.TOBEDELIVEREDAMOUNT > 0 ") +
                    "AND EXISTS (SELECT STANDARDDELIVERYLINE.STANDARDDELIVERYLINE_ID " +
                    "FROM STANDARDDELIVERYLINE, PRODUCTLISTPERDISTRIBPOINT WHERE " +
                    "PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = PACKINGNOTE.DISTRIBUTIONPOINT_ID " +
                    "AND PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID " +
                    "AND PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PACKINGNOTELINE.SIZEDEFINITION_ID " +
                    "AND PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PACKINGNOTELINE.FINISHINGMETHOD_ID " +
                    "AND STANDARDDELIVERYLINE.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID " +
                    "AND STANDARDDELIVERYLINE.AVERAGEBASEDSTANDARD = 'Y' " +
                    "AND STANDARDDELIVERYLINE.DATEACTIVE <= ? " +
                    "AND STANDARDDELIVERYLINE.DATEINACTIVE >= ?) " +
                    "ORDER BY PACKINGNOTE.DISTRIBUTIONPOINT_ID, PACKINGNOTELINE.PRODUCT_ID, " +
                    "PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, " +
                    (stdBasedOn == 1 ? " " : "PACKINGNOTE.DAYNUMBER ") +
                    (stdBasedOn == 1 ? "PACKINGNOTE.YEAR, " : " ") +
                    (stdBasedOn == 1 ? "PACKINGNOTE.WEEK " : " ");
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);
            // toDate is bound twice, for the standard line's DATEACTIVE and DATEINACTIVE check.
            stmt.setDate(index++, toDate);
            stmt.setDate(index++, toDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                // Placeholder objects with id -1 carry only the grouping keys and the amount. Only
                // the product is fully loaded.
                PackingNoteLine pnl = new PackingNoteLine(-1);
                pnl.setPackingNote(new PackingNote(-1));
                pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                Product product = new Product(rs.getLong(index++));
                pdProduct.loadInfo(product);
                pnl.setProduct(product);
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                if (stdBasedOn != 1) {
                    pnl.getPackingNote().setDayNumber(rs.getInt(index++));
                } else {
                    pnl.getPackingNote().setYear(rs.getInt(index++));
                    pnl.getPackingNote().setWeek(rs.getInt(index++));
                }
                if (settingAvgBasedCalc == 1) {
                    pnl.setDeliveredAmount(rs.getInt(index++));
                } else {
                    pnl.setToBeDeliveredAmount(rs.getInt(index++));
                }
                result.add(pnl);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure an empty list is returned, not null.
            return new ArrayList();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * This builds the lines for a delivery-note appendix. Plain packing notes give one row per
     * line; notes tied to a consignment note are merged per consignment into aggregated rows. The
     * result is ordered by the numbered select columns. If anything fails, the error is passed to
     * the handler and an empty list is returned instead of throwing.
     */
    public ArrayList<PackingNoteLine> getAllLinesForStralforsDelNoteAppendix(long invoiceHeaderID, long parentInvoiceHeaderID, Language lang) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList<PackingNoteLine> result = new ArrayList<PackingNoteLine>();
            sqlStatement = "select  pnl.packingnoteline_id, pn.packingnote_id, pn.consignmentnote_id, "
                    + "\n       pn.processbusinessunit_id, bu.code, bu.description, "
                    + "\n       bu.division_id, dv.code, "
                    + "\n       (select dvd.description from division_desc dvd where dvd.division_id = bu.division_id and dvd.language_id = ?), "
                    + "\n       bu.plant_id, pl.phoneno, pl.faxno, "
                    + "\n       c.customernumber, "
                    + "\n       (select e.name from customer cust, employee e where cust.customernumber =  "
                    + "\n          (select min(cu.customernumber) from customer cu where cu.defaultbusinessunit_id = c.defaultbusinessunit_id "
                    + "\n          and cu.serviceemployee_id is not null) "
                    + "\n          and cust.serviceemployee_id = e.employee_id) srv_emp_name, "
                    + "\n       ih.invoiceheader_id, ih.parentinvoiceheader_id, ih.invoicenumber, "
                    + "\n       ih.deltocustomer_link_id, ih.deltocustomernumber, ih.deltocustomername, "
                    + "\n       ih.deltostreet, ih.deltostreet2, ih.deltocity, ih.deltocounty, ih.deltostate, ih.deltozipcode, ih.invoicecomments, "
                    + "\n       ih.splitupcode, ih.splitupdescription, "
                    + "\n       ie.PAYBYCUSTOMER_LINK_ID, ie.formlayoutcode,"
                    + "\n       pn.deliverydate, pn.notenumber, pn.origin, pn.totalamount, pn.totalamountexcludingvat, "
                    + "\n       pnl.customcode, pnl.customdescription, "
                    + "\n       p.product_id, p.code, "
                    + "\n       (select pd.description from product_desc pd where pd.product_id = pnl.product_id and pd.language_id = ?), "
                    + "\n       s.sizedefinition_id, s.code, "
                    + "\n       (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = pnl.sizedefinition_id and sd.language_id = ?), "
                    + "\n       f.finishingmethod_id, f.code, "
                    + "\n       (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = pnl.finishingmethod_id and fd.language_id = ?), "
                    + "\n       (case when pnl.pricecog is null then pnl.price else pnl.pricecog end) price,"
                    + "\n       pnl.discount, pnl.deliveredamount, pnl.deliveredcogqty, pnl.amount, pn.remark "
                    + "\nfrom invoiceheader ih, invoiceheaderextrainfo ie, "
                    + "\n     packingnote pn, businessunit bu, division dv, plant pl, "
                    + "\n     distributionpoint dp, department d, customer c, "
                    + "\n     packingnoteline pnl, product p, sizedefinition s, finishingmethod f "
                    + "\nwhere pnl.invoiceheader_id = ih.invoiceheader_id "
                    + "\n      and ih.invoiceheader_id = ie.invoiceheader_id\n"
                    + (parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ")
                    + "      and pn.processbusinessunit_id = bu.businessunit_id "
                    + "\n      and bu.division_id = dv.division_id "
                    + "\n      and bu.plant_id = pl.plant_id "
                    + "\n      and pn.distributionpoint_id = dp.distributionpoint_id "
                    + "\n      and dp.department_id = d.department_id "
                    + "\n      and d.customer_id = c.customer_id "
                    + "\n      and pn.packingnote_id = pnl.packingnote_id "
                    + "\n      and pnl.product_id = p.product_id "
                    + "\n      and pnl.sizedefinition_id = s.sizedefinition_id "
                    + "\n      and pnl.finishingmethod_id = f.finishingmethod_id "
                    + "\n      and ((nvl(pn.consignmentnote_id,0)= 0) or (nvl(pn.consignmentnote_id,-1)=-1)) "
                    + "\nUNION\n"
                    + "select  -1, -1, pn.consignmentnote_id, \n"
                    + "       pn.processbusinessunit_id, bu.code, bu.description, \n"
                    + "       bu.division_id, dv.code, \n"
                    + "       (select dvd.description from division_desc dvd where dvd.division_id = bu.division_id and dvd.language_id = ?), \n"
                    + "       bu.plant_id, pl.phoneno, pl.faxno \n"
                    + "       , c.customernumber,\n"
                    + "       (select e.name from customer cust, employee e where cust.customernumber =  \n"
                    + "          (select min(cu.customernumber) from customer cu where cu.defaultbusinessunit_id = c.defaultbusinessunit_id \n"
                    + "          and cu.serviceemployee_id is not null) \n"
                    + "          and cust.serviceemployee_id = e.employee_id) srv_emp_name, \n"
                    + "       MAX(pnl.invoiceheader_id), -1, -1, \n"
                    + "       -1, -1, null,\n"
                    + "       null, null, null, null, null, null, null, \n"
                    + "       null, null, \n"
                    + "       -1, null, \n"
                    + "       CN.deliverydate, CN.Consignmentnotenumber, -1, SUM(pn.totalamount), SUM(pn.totalamountexcludingvat), \n"
                    + "       pnl.customcode, pnl.customdescription, \n"
                    + "       p.product_id, p.code, \n"
                    + "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?), \n"
                    + "       s.sizedefinition_id, s.code, \n"
                    + "       (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?), \n"
                    + "       f.finishingmethod_id, f.code, \n"
                    + "       (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = f.finishingmethod_id and fd.language_id = ?), \n"
                    + "      (case when pnl.deliveredcogqty = pnl.deliveredamount then \n"
                    + "      (case when pnl.pricecog is null then 0 else pnl.pricecog end)\n"
                    + "      else\n"
                    + "      (case when pnl.price is null then 0 else pnl.price end)\n"
                    + "      end) price,\n"
                    + "       SUM(pnl.discount), SUM(pnl.deliveredamount), SUM(pnl.deliveredcogqty), SUM(pnl.amount), null \n"
                    + "       \n"
                    + "from packingnote pn, businessunit bu, division dv, plant pl, \n"
                    + "     distributionpoint dp, department d, customer c, \n"
                    + "     packingnoteline pnl, product p, sizedefinition s, finishingmethod f \n"
                    + "     , consignmentnote CN, invoiceheader ih\n"
                    + "where  ih.invoiceheader_id = pnl.invoiceheader_id\n"
                    + (parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ")
                    + "      and pn.processbusinessunit_id = bu.businessunit_id \n"
                    + "      and bu.division_id = dv.division_id \n"
                    + "      and bu.plant_id = pl.plant_id \n"
                    + "      and pn.distributionpoint_id = dp.distributionpoint_id \n"
                    + "      and dp.department_id = d.department_id \n"
                    + "      and d.customer_id = c.customer_id \n"
                    + "      and pn.packingnote_id = pnl.packingnote_id \n"
                    + "      and pnl.product_id = p.product_id \n"
                    + "      and pnl.sizedefinition_id = s.sizedefinition_id \n"
                    + "      and pnl.finishingmethod_id = f.finishingmethod_id \n"
                    + "      and pn.consignmentnote_id = CN.Consignmentnote_Id\n"
                    + "group by bu.code, pn.processbusinessunit_id, bu.description, bu.division_id, dv.code, bu.plant_id, pl.phoneno, pl.faxno,\n"
                    + "      c.customernumber, c.defaultbusinessunit_id, \n"
                    + "      CN.deliverydate, CN.Consignmentnotenumber, \n"
                    + "      p.code, p.product_id, pnl.customcode, pnl.customdescription,\n"
                    + "      s.code, s.sizedefinition_id,\n"
                    + "      f.code, f.finishingmethod_id,\n"
                    + "      (case when pnl.deliveredcogqty = pnl.deliveredamount then \n"
                    + "      (case when pnl.pricecog is null then 0 else pnl.pricecog end)\n"
                    + "      else\n"
                    + "      (case when pnl.price is null then 0 else pnl.price end)\n"
                    + "      end),pn.consignmentnote_id  "
                    + "\norder by 5,13,32,33,40,43,46";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            // The first half of the UNION has four placeholders ahead of its header filter: the
            // division, product, size and finishing-method language IDs. A positive parent ID
            // filters on every child invoice of that parent; otherwise only the single invoice is
            // used.
            if (parentInvoiceHeaderID > 0) {
                stmt.setLong(idx++, parentInvoiceHeaderID);
            } else {
                stmt.setLong(idx++, invoiceHeaderID);
            }
            // The second half of the UNION repeats the same four language placeholders and the
            // header filter, so the bind order is exactly mirrored. Changing either SQL branch
            // means changing both this list and the one above.
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            if (parentInvoiceHeaderID > 0) {
                stmt.setLong(idx++, parentInvoiceHeaderID);
            } else {
                stmt.setLong(idx++, invoiceHeaderID);
            }

            PackingNoteLine pnl = null;
            PackingNote pn = null;
            InvoiceHeader ih = null;
            double price;
            long id = -1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                pnl = new PackingNoteLine(rs.getLong(idx++));
                pnl.setPackingNote(new PackingNote(rs.getLong(idx++)));
                pn = pnl.getPackingNote();

                id = rs.getLong(idx++);
                // Packing notes without a consignment note come from the first branch with a null
                // or 0 ID, which getLong reads as 0; both cases map to -1.
                if (id > 0) {
                    pn.setConsignmentNoteID(id);
                } else {
                    pn.setConsignmentNoteID(-1);
                }
                pnl.setInvoiceHeader(new InvoiceHeader());
                ih = pnl.getInvoiceHeader();
                ih.setCustomer(new Customer());
                ih.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                ih.getCustomer().getDefaultBU().setCode(rs.getString(idx++));
                ih.getCustomer().getDefaultBU().setDescription(rs.getString(idx++));
                ih.getCustomer().getDefaultBU().setDivision(new Division(rs.getLong(idx++)));
                ih.getCustomer().getDefaultBU().getDivision().setCode(rs.getString(idx++));
                ih.getCustomer().getDefaultBU().getDivision().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                ih.getCustomer().getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
                ih.getCustomer().getDefaultBU().getPlant().setPhoneNo(rs.getString(idx++));
                ih.getCustomer().getDefaultBU().getPlant().setFaxNo(rs.getString(idx++));

                // skip the customer number column; the service employee name follows
                idx++;
                ih.getCustomer().getDefaultBU().getPlant().setName(rs.getString(idx++));
                ih.setID(rs.getLong(idx++));
                // getLong returns 0 for SQL null, so wasNull is needed to tell a missing parent
                // from a real value. The second UNION branch always delivers -1 here.
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    ih.setParentInvoiceHeaderID(-1);
                } else {
                    ih.setParentInvoiceHeaderID(id);
                }
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.getCustomer().setID(rs.getLong(idx++));
                ih.getCustomer().setNumber(rs.getLong(idx++));
                ih.getCustomer().setName(rs.getString(idx++));
                ih.setDeliveryAddress(new Address());
                ih.getDeliveryAddress().setStreet(rs.getString(idx++));
                ih.getDeliveryAddress().setStreet2(rs.getString(idx++));
                ih.getDeliveryAddress().setCity(rs.getString(idx++));
                ih.getDeliveryAddress().setCounty(rs.getString(idx++));
                ih.getDeliveryAddress().setState(rs.getString(idx++));
                ih.getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
                ih.setInvoiceComments(rs.getString(idx++));
                ih.setSplitUpCode(rs.getString(idx++));
                ih.setSplitUpDesc(rs.getString(idx++));
                // A null pay-by customer link leaves no payer object at all. The consignment
                // branch always sends -1, which is not null, so it builds a Customer with ID -1.
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    ih.setPayByCustomer(null);
                } else {
                    ih.setPayByCustomer(new Customer(id));
                }
                ih.setFormLayoutCode(rs.getString(idx++));
                // load extra invoice header info for the report

                ih = pdInvoiceHeader.getInvoiceHeaderInfoForStralfors(ih.getID(), lang);

                // idx was not reset by the reload above; the next read is the delivery-date
                // column, in the same order as the select list.
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setNoteNumber(rs.getLong(idx++));
                pn.setOrigin(rs.getInt(idx++));
                pn.setTotalAmount(rs.getDouble(idx++));
                pn.setTotalAmountExcludingVat(rs.getDouble(idx++));

                pnl.setCustomCode(rs.getString(idx++));
                pnl.setCustomDesc(rs.getString(idx++));

                pnl.setProduct(new Product(rs.getLong(idx++)));
                pnl.getProduct().setCode(rs.getString(idx++));
                pnl.getProduct().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                pnl.getSizeDefinition().setCode(rs.getString(idx++));
                pnl.getSizeDefinition().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                pnl.getFinishingMethod().setCode(rs.getString(idx++));
                pnl.getFinishingMethod().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                
                // The first branch prefers pricecog over price; the second uses pricecog only when
                // the COG quantity equals the delivered amount and falls back to 0. A null price
                // stays null on the line rather than becoming 0.0.
                price = rs.getDouble(idx++);
                if(!rs.wasNull()) pnl.setPrice(price);
                else pnl.setPrice(null);
                
                // The discount is read as a byte, so a summed discount from the consignment branch
                // that exceeds the byte range will not come through intact.
                pnl.setDiscount(rs.getByte(idx++));
                pnl.setDeliveredAmount(rs.getInt(idx++));
                pnl.setDeliveredCogQty(rs.getInt(idx++));
                pnl.setAmount(rs.getDouble(idx++));
                pn.setRemark(rs.getString(idx++));
                pnl.setInvoiceHeader(ih);
                result.add(pnl);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new ArrayList<PackingNoteLine>();
    }

    /**
     * This returns the distinct note numbers of packing notes with status code "30" of type "PN"
     * on the given consignment note and invoice, or on all children of the parent when its ID is
     * positive. They come sorted and comma separated, for example "1001,1002". No match gives an
     * empty string; an error gives null.
     */
    public String getConsignmentNoteConnectedNotes(long invoiceHeaderID, long parentInvoiceHeaderID, long consignmentNoteID, Language lang) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        String result = "";
        try {
            sqlStatement = "select distinct(pn.notenumber)\n"
                    + "from packingnote pn, packingnoteline pnl, status s, invoiceheader ih\n"
                    + "where pn.status_id = s.status_id\n"
                    + "   and s.code = ? \n"
                    + "   and s.statustype = ? \n"
                    + "   and pnl.packingnote_id = pn.packingnote_id\n"
                    + "   and ih.invoiceheader_id = pnl.invoiceheader_id\n"
                    + (parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ")
                    + "   and pn.consignmentnote_id = ?    "
                    + "order by pn.notenumber  ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setString(idx++, "30");
            stmt.setString(idx++, "PN");
            if (parentInvoiceHeaderID > 0) {
                stmt.setLong(idx++, parentInvoiceHeaderID);
            } else {
                stmt.setLong(idx++, invoiceHeaderID);
            }
            stmt.setLong(idx++, consignmentNoteID);
            rs = stmt.executeQuery();

            StringBuilder resultSB = new StringBuilder();
            while (rs.next()) {
                idx = 1;
                if (resultSB.length() > 0) {
                    resultSB.append(",");
                }
                // The column index is always 1; idx is only reset, never advanced.
                resultSB.append(rs.getLong(idx));
            }
            result = result + resultSB.toString();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * This sums the VAT-exclusive totals of every packing note whose note number matches a
     * qualifying note, with the same status and invoice filter as above. It matches on note
     * number, not on ID, so other notes sharing a number are counted as well. No rows, or a null
     * sum, yield 0, and so does an error.
     */
    public double getConsignmentNoteTotalAmount(long consignmentNoteID, long invoiceHeaderID, long parentInvoiceHeaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        double result = 0;
        try {
            sqlStatement = "select sum(pn.totalamountexcludingvat)\n"
                    + "           from packingnote pn\n"
                    + "           where pn.notenumber in (select  distinct pn.notenumber \n"
                    + "           from packingnote pn, status s, invoiceheader ih ,  packingnoteline pnl\n"
                    + "           where pn.consignmentnote_id = ?\n"
                    + "              and pn.status_id = s.status_id \n"
                    + "              and s.code = ? \n"
                    + "              and s.statustype = ?\n"
                    + (parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ")
                    + "           and pn.packingnote_id = pnl.packingnote_id\n"
                    + "           and pnl.invoiceheader_id = ih.invoiceheader_id)";


            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The bind order here starts with the consignment ID, unlike the note-number lookup,
            // because its placeholder comes first in this SQL.
            stmt.setLong(idx++, consignmentNoteID);
            stmt.setString(idx++, "30");
            stmt.setString(idx++, "PN");
            if (parentInvoiceHeaderID > 0) {
                stmt.setLong(idx++, parentInvoiceHeaderID);
            } else {
                stmt.setLong(idx++, invoiceHeaderID);
            }
            rs = stmt.executeQuery();

            if (rs.next()) {
                idx = 1;
                result = rs.getDouble(idx);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;

    }

    /**
     * This collects lines of products whose finishing code is 'RTSORT' on stops with status 0, 3
     * or 4 of the given route control. Rows are ordered by descending stop number, then customer
     * number, descending note number, and product code. On error an empty list is returned.
     */
    public ArrayList<PackingNoteLine> getLinesForExportMatSortInfo(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList<PackingNoteLine> al = new ArrayList<PackingNoteLine>();
        try {
            // The delivered quantity comes first from the per-delivery-scheme row, then from the
            // non-SEE row, then from the line itself. The scheme description falls back the same
            // way, ending with an empty string.
            sqlStatement = "select pcl.packingnoteline_id, coalesce(pnlpd.deliveredqty, coalesce(pnlpdsee.deliveredqty, pcl.deliveredamount)), pc.packingnote_id,"
                    + "s.stop_id, s.stopnumber,c.customer_id, c.customernumber, "
                    + "      p.product_id, p.code product, pg.productgroup_id, a.activity_id, a.code activity, "
                    + " coalesce( (select DESCRIPTION from deliveryscheme_DESC where deliveryscheme_DESC.deliveryscheme_ID=pnlpd.deliveryscheme_id and LANGUAGE_ID = ? ), "
                    + "\n             coalesce( (select DESCRIPTION from deliveryscheme_DESC where deliveryscheme_DESC.deliveryscheme_ID=pnlpdsee.deliveryscheme_id and LANGUAGE_ID = ?), "
                    + "\n             '' ) ), "
                    + "pc.distributionpoint_id, dp.distributionpointnumber "
                    + " from routecontrol rc, stop s, packingnote pc, distributionpoint dp, \n"
                    + "      packingnoteline pcl left outer join packingnotelineperdelscheme pnlpd on pnlpd.packingnoteline_id = pcl.packingnoteline_id\n"
                    + "                          left outer join pnlineperdelschemenonsee pnlpdsee on pnlpdsee.packingnoteline_id = pcl.packingnoteline_id\n"
                    + "      , product p, finishingcode fc, \n"
                    + "      customer c, productgroup pg, activity a   \n"
                    + "   where s.routecontrol_id = rc.routecontrol_id and (s.status in (0,3,4)) and \n"
                    + "         pc.stop_id= s.stop_id and pcl.packingnote_id = pc.packingnote_id and \n"
                    + "         pcl.product_id = p.product_id and fc.finishingcode_id = p.finishingcode_id \n"
                    + "         and fc.finishingcode = 'RTSORT' \n"
                    + "         and s.customer_link_id = c.customer_id\n"
                    + "         and p.productgroup_id = pg.productgroup_id and pg.activity_id = a.activity_id  \n"
                    + "         and pc.distributionpoint_id = dp.distributionpoint_id \n"
                    + "         and rc.routecontrol_id = ? \n"
                    + "order by s.stopnumber desc, c.customernumber, pc.notenumber desc, p.code  ";

            stmt = con.prepareStatement(sqlStatement);
            // Both description lookups use the session's current language rather than a language
            // passed in by the caller.
            long currentLanguage_ID = getSession().getCurrentLanguage().getID();
            stmt.setLong(1, currentLanguage_ID);
            stmt.setLong(2, currentLanguage_ID);
            stmt.setLong(3, routeControlID);

            rs = stmt.executeQuery();
            PackingNoteLine pnl = null;
            while (rs.next()) {
                pnl = new PackingNoteLine(rs.getLong(1));
                pnl.setDeliveredAmount(rs.getInt(2));
                pnl.setPackingNote(new PackingNote(rs.getLong(3)));
                pnl.getPackingNote().setStop(new Stop(rs.getLong(4)));
                pnl.getPackingNote().getStop().setStopNumber(rs.getInt(5));
                pnl.getPackingNote().getStop().setCustomer(new Customer(rs.getLong(6)));
                pnl.getPackingNote().getStop().getCustomer().setNumber(rs.getLong(7));

                pnl.setProduct(new Product(rs.getLong(8)));
                pnl.getProduct().setCode(rs.getString(9));
                pnl.getProduct().setProductGroup(new ProductGroup(rs.getLong(10)));
                pnl.getProduct().getProductGroup().setActivity(new Activity(rs.getLong(11)));
                pnl.getProduct().getProductGroup().getActivity().setCode(rs.getString(12));

                pnl.setDeliverySchemeDesc(rs.getString(13));
                pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(14)));
                pnl.getPackingNote().getDistributionPoint().setDistributionPointNumber(rs.getLong(15));
                al.add(pnl);
            }

            return al;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new ArrayList<PackingNoteLine>();


    }

    /**
     * Returns a three-element list: the total delivered amount, the total auto-replacement
     * quantity, and a list of the matching line ids. Only lines are counted that are not yet
     * invoiced, whose note status is code 10, 20 or 30, and that have a non-zero delivered or
     * replacement quantity. On an error the handler is called, and the list may come back empty,
     * or with fewer than three elements if the failure happened during the read.
     */
    public ArrayList getLinesForUNIAutoReplacement(long customerID, long productID, long sizeID, java.sql.Date deliveryDate, long processBuID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            String sqlStatement =
                    "SELECT PNL.PACKINGNOTELINE_ID, PNL.DELIVEREDAMOUNT, PNL.AUTOREPLACEMENTQTY \n" +
                    "FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DIP, DEPARTMENT D, STATUS S \n" +
                    "WHERE PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
                    "      AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID \n" +
                    "      AND D.CUSTOMER_ID = ? \n" +
                    "      AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID \n" +
                    "      AND PNL.PRODUCT_ID = ? AND PNL.SIZEDEFINITION_ID = ? \n" +
                    "      AND PN.DELIVERYDATE <= ? \n" +
                    "      AND nvl(PNL.INVOICEHEADER_ID, 0) = 0 \n" +
                    "      AND PN.PROCESSBUSINESSUNIT_ID = ? \n" +
                    "      AND PN.STATUS_ID = S.STATUS_ID \n" +
                    "      AND S.STATUSTYPE = \'PN\' AND S.CODE IN (\'10\', \'20\', \'30\') " +
                    "      AND (PNL.DELIVEREDAMOUNT <> 0 or PNL.AUTOREPLACEMENTQTY <> 0)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setDate(4, deliveryDate);
            stmt.setLong(5, processBuID);
            // sum delivered and replacement quantities of the matching packing note lines
            int qty = 0;
            int qty1 = 0;
            ArrayList lines = new ArrayList();
            long id = 0;
            int qtyDelivered = 0;
            int qtyReplace = 0;
            rs = stmt.executeQuery();
            while (rs.next()) {
                id = rs.getLong(1);
                lines.add(id);
                qty = rs.getInt(2);
                // A null column is skipped, not added as 0. getInt already returns 0 for null; the
                // wasNull check just makes this explicit.
                if (!rs.wasNull()) {
                    qtyDelivered += qty;
                }
                qty1 = rs.getInt(3);
                if (!rs.wasNull()) {
                    qtyReplace += qty1;
                }
            }
            // The totals are sums of ints and can overflow if the quantities are very large.
            result.add(qtyDelivered);
            result.add(qtyReplace);
            result.add(lines);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Sets the auto-replacement quantity on the matching lines. It also sets the delivered,
     * variation and to-be-delivered amounts all to the minimum quantity, and stamps each line with
     * the current user and time. Lines are matched by route, customer, product, size, finishing
     * method and note number. Returns the number of updated rows, or 0 after a handled error.
     */
    public int updateLinesForUNIAutoReplacement(long routecontrolID, long pID, long sdID, long fmID, long custID, double m_autoReplQty,
            double m_minimumQty, long pnNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " update packingnoteline \n " +
                    "set autoreplacementqty = ?, deliveredamount = ?, variationamount = ?, tobedeliveredamount = ?,  systemuser_id = ?, timestamp = ? \n" +
                    " where packingnoteline_id in " +
                    "\t( SELECT packingnoteline_id \n" +
                    " FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DIP, DEPARTMENT D \n" +
                    " WHERE PN.ROUTECONTROL_ID = ? \n" +
                    "       AND PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
                    "       AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID \n" +
                    "       AND D.CUSTOMER_ID = ?\n" +
                    "       AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID  \n" +
                    "       AND PNL.PRODUCT_ID = ? \n" +
                    "       AND PNL.SIZEDEFINITION_ID = ?    \n" +
                    "       AND PNL.FINISHINGMETHOD_ID = ? and " +
                    "       PN.NOTENUMBER = ? )";
            stmt = con.prepareStatement(sqlStatement);
            int result;
            long id = 0;
            Timestamp cTime = Timestamp.valueOf(LocalDateTime.now());
            // The doubles go into quantity columns. Any rounding is done by the database.
            stmt.setDouble(1, m_autoReplQty);
            stmt.setDouble(2, m_minimumQty);
            stmt.setDouble(3, m_minimumQty);
            stmt.setDouble(4, m_minimumQty);
            stmt.setLong(5, getSysUserID());
            stmt.setTimestamp(6, cTime);
            stmt.setLong(7, routecontrolID);
            stmt.setLong(8, custID);
            stmt.setLong(9, pID);
            stmt.setLong(10, sdID);
            stmt.setLong(11, fmID);
            stmt.setLong(12, pnNumber);
            result = stmt.executeUpdate();
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        return 0;
    }

    /**
     * Returns an invoice header with only the invoice number filled in. If no row matches, the
     * number is left unset, but the header still carries the given id.
     */
    private InvoiceHeader getMinInvoiceHeaderInfo(long ihID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InvoiceHeader ih = new InvoiceHeader(ihID);
        try {
            String sqlStatement =
                    "SELECT IH.INVOICENUMBER \n" +
                    "FROM INVOICEHEADER IH \n" +
                    "WHERE IH.INVOICEHEADER_ID = ?  ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, ihID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                ih.setInvoiceNumber(rs.getLong(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ih;
    }

    /**
     * Writes one delivery-note line per result row, and writes each stop delivery note header
     * before its first line. Rows must come in packing note order so the header loop below stays
     * in step with the notes iterator.
     */
    public void processStopDeliveryNotesForExportPDS(BufferedWriter bw, Iterator notesIt, long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // These are status ids of type SR, codes 10 and 20. The query uses them to filter
        // straight-even-return rows.
        long serOutstandingID = appServerCache.getStatusID("SR", "10", getSession().getLocale());
        long serProcessedID = appServerCache.getStatusID("SR", "20", getSession().getLocale());
        long lastNoteNumber = -1;
        try {
            String sqlStatement =
                    "select PN.NOTENUMBER,\r\n" +
                    "       PNL.PACKINGNOTELINE_ID,\r\n" +
                    "       PNLDS.DELIVERYSCHEME_ID,\r\n" +
                    "       P.CODE,\r\n" +
                    "       (select SD.CODE from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID),\r\n" +
                    "       (select DS.CODE from DELIVERYSCHEME DS where DS.DELIVERYSCHEME_ID = PNLDS.DELIVERYSCHEME_ID),\r\n" +
                    "       (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = PNL.PRODUCT_ID and PD.LANGUAGE_ID = ?),\r\n" +
                    "       COALESCE(PNLDS.TOBEDELIVEREDQTY, PNL.TOBEDELIVEREDAMOUNT),\r\n" +
                    "       case\r\n" +
                    "         when ISSTRAIGHTEVENRETURNPROD(DP.CUSTOMER_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, PN.DELIVERYDATE) = 0 \r\n" +
                    "\t\t\t\t\tthen 0\r\n" +
                    "         else\r\n" +
                    "          (select sum(SER.QTYEXPECTED)\r\n" +
                    "             from STRAIGHTEVENRETURN SER\r\n" +
                    "            where SER.STOP_ID = PN.STOP_ID\r\n" +
                    "              and SER.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    "              and SER.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "              and SER.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                    "              and SER.DELIVERYSCHEME_ID = PNLDS.DELIVERYSCHEME_ID\r\n" +
                    "              and SER.STATUS_ID = ?\r\n" +
                    "              and SER.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" +
                    "              and SER.PACKINGNOTELINE_ID is not null)\r\n" +
                    "       end,\r\n" +
                    "       (select RU.CODE\r\n" +
                    "          from PRODUCT P join REGISTRATIONUNIT RU on RU.REGISTRATIONUNIT_ID = P.REGISTRATIONUNIT_ID \r\n" +
                    "         where P.PRODUCT_ID = PNL.PRODUCT_ID),\r\n" +
                    "       (select sum(OSIA.QUANTITY)\r\n" +
                    "          from ONSITEINVENTORYADJUSTMENT  OSIA join PRODUCTLISTPERDISTRIBPOINT PLPDP on OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID \r\n" +
                    "         where OSIA.INVENTORYDATE < PN.DELIVERYDATE\r\n" +
                    "           and PLPDP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" +
                    "           and PLPDP.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    "           and PLPDP.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "           and PLPDP.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID),\r\n" +
                    "       PN.DISTRIBUTIONPOINT_ID,\r\n" +
                    "       PNL.PRODUCT_ID,\r\n" +
                    "       PNL.SIZEDEFINITION_ID,\r\n" +
                    "       PNL.FINISHINGMETHOD_ID,\r\n" +
                    "       PN.DELIVERYDATE,\r\n" +
                    "       case\r\n" +
                    "         when ISSTRAIGHTEVENRETURNPROD(DP.CUSTOMER_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, PN.DELIVERYDATE) = 0 \r\n" +
                    "\t\t\t\t\tthen\r\n" +
                    "          (select LINES.COUNTKEYPAD\r\n" +
                    "             from (select COALESCE(SCL.COUNTKEYPAD, 0) COUNTKEYPAD,\r\n" +
                    "                          RANK() OVER(order by SC.COUNTDATE desc) MAXDATE\r\n" +
                    "                     from SOILCOUNT SC join SOILCOUNTLINE SCL on SCL.SOILCOUNT_ID = SC.SOILCOUNT_ID\r\n" +
                    "                    where SCL.PRODUCT_LINK_ID = PNL.PRODUCT_ID\r\n" +
                    "                      and SCL.SIZEDEFINITION_LINK_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "                      and SCL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                    "                      and SC.DISTRIBUTIONPOINT_LINK_ID =\r\n" +
                    "                          PN.DISTRIBUTIONPOINT_ID\r\n" +
                    "                      and SC.PROCESSBUSINESSUNIT_ID =\r\n" +
                    "                          PN.PROCESSBUSINESSUNIT_ID\r\n" +
                    "                      and SC.COUNTDATE < PN.DELIVERYDATE) LINES\r\n" +
                    "            where LINES.MAXDATE = 1)\r\n" +
                    "         else\r\n" +
                    "          (select sum(LINES.QTYRETURNED)\r\n" +
                    "             from (select SER.QTYRETURNED,\r\n" +
                    "                          RANK() OVER(order by SER.PICKUPDATE desc) MAXDATE\r\n" +
                    "                     from STRAIGHTEVENRETURN SER\r\n" +
                    "                    where SER.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" +
                    "                      and SER.PROCESSBUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID\r\n" +
                    "                      and SER.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    "                      and SER.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "                      and SER.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                    "                      and (SER.DELIVERYSCHEME_ID = PNLDS.DELIVERYSCHEME_ID or NVL(PNLDS.PACKINGNOTELINE_ID, 0) = 0)\r\n" +
                    "                      and SER.STATUS_ID = ?\r\n" +
                    "                      and SER.PICKUPDATE < PN.DELIVERYDATE) LINES\r\n" +
                    "            where LINES.MAXDATE = 1)\r\n" +
                    "       end,\r\n" +
                    "       case\r\n" +
                    "         when PNLDS.PACKINGNOTELINE_ID is null then\r\n" +
                    "          (select sum(PNL2.DELIVEREDAMOUNT) /\r\n" +
                    "                  count(distinct PN2.PACKINGNOTE_ID)\r\n" +
                    "             from PACKINGNOTE PN2 join PACKINGNOTELINE PNL2 on PN2.PACKINGNOTE_ID = PNL2.PACKINGNOTE_ID\r\n" +
                    "            where PN2.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" +
                    "              and PNL2.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    "              and PNL2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "              and PNL2.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                    "              and GETABSDAYNUMBER(PN2.DELIVERYDATE) = GETABSDAYNUMBER(PN.DELIVERYDATE)\r\n" +
                    "              and (PN.DELIVERYDATE - PN2.DELIVERYDATE) <= 28\r\n" +
                    "              and (PN.DELIVERYDATE - PN2.DELIVERYDATE) > 0)\r\n" +
                    "         else\r\n" +
                    "          (select sum(PNLPDS2.DELIVEREDQTY) /\r\n" +
                    "                  count(distinct PN2.PACKINGNOTE_ID)\r\n" +
                    "             from PACKINGNOTE PN2 join PACKINGNOTELINE PNL2 on PN2.PACKINGNOTE_ID = PNL2.PACKINGNOTE_ID \r\n" +
                    "             join PACKINGNOTELINEPERDELSCHEME PNLPDS2 on PNLPDS2.PACKINGNOTELINE_ID = PNL2.PACKINGNOTELINE_ID \r\n" +
                    "            where PN2.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" +
                    "              and PNL2.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    "              and PNL2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "              and PNL2.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                    "              and PNLPDS2.DELIVERYSCHEME_ID = PNLDS.DELIVERYSCHEME_ID\r\n" +
                    "              and GETABSDAYNUMBER(PN2.DELIVERYDATE) = GETABSDAYNUMBER(PN.DELIVERYDATE)\r\n" +
                    "              and (PN.DELIVERYDATE - PN2.DELIVERYDATE) <= 28\r\n" +
                    "              and (PN.DELIVERYDATE - PN2.DELIVERYDATE) > 0)\r\n" +
                    "       end,\r\n" +
                    "       (select A.CODE\r\n" +
                    "          from PRODUCT P join PRODUCTGROUP PG on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID \r\n" +
                    " \t\t\t\t join ACTIVITY A on A.ACTIVITY_ID = PG.ACTIVITY_ID \r\n" +
                    "         where P.PRODUCT_ID = PNL.PRODUCT_ID),\r\n" +
                    "       case\r\n" +
                    "         when PNLDS.PACKINGNOTELINE_ID is null then 0\r\n" +
                    "         else\r\n" +
                    "          PNL.TOBEDELIVEREDAMOUNT -\r\n" +
                    "          (select sum(PDS.TOBEDELIVEREDQTY)\r\n" +
                    "             from PACKINGNOTELINEPERDELSCHEME PDS\r\n" +
                    "            where PDS.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID)\r\n" +
                    "       end\r\n" +
                    "  from PACKINGNOTE PN join PACKINGNOTELINE PNL on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID \r\n" +
                    "\t join PRODUCT P on PNL.PRODUCT_ID = P.PRODUCT_ID \r\n" +
                    "  join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID \r\n" +
                    "  left outer join PACKINGNOTELINEPERDELSCHEME PNLDS on PNLDS.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\r\n" +
                    " where PN.ROUTECONTROL_ID = ?\r\n" +
                    " order by PN.PACKINGNOTE_ID\r\n";
            // Parameter order follows the placeholders in the text: first the language, then the
            // outstanding status for the expected-return sum, then the processed status for the
            // returned-quantity pick, then the route.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, serOutstandingID);
            stmt.setLong(idx++, serProcessedID);
            stmt.setLong(idx++, routeControlID);
            rs = stmt.executeQuery();
            long lastID = -1, pnlPerDeliverySchemeID;
            while (rs.next()) {
                PackingNoteLine pnl = new PackingNoteLine();
                Product prod = new Product();
                pnl.setProduct(prod);
                idx = 1;
                // The result columns are reused as carriers for the export. Each field holds the
                // column named at the end of its line, not what the setter's name suggests.
                // Reading is by position, so this order must match the select list exactly.
                pnl.setSystemUserID(rs.getLong(idx++));                 //PACKINGNOTE.NOTENUMBER
                pnl.setID(rs.getLong(idx++));                           //PACKINGNOTELINE.PACKINGNOTELINE_ID
                // This comes from a left outer join, so it is null when the line has no per-scheme
                // split. Null becomes -1, and -1 selects the plain-line path below.
                pnlPerDeliverySchemeID = rs.getLong(idx++);             //PACKINGNOTELINEPERDELSCHEME.DELIVERYSCHEME_ID
                if (rs.wasNull()) {
                    pnlPerDeliverySchemeID = -1;
                }
                pnl.setScannedBundles(pnlPerDeliverySchemeID);
                pnl.getProduct().setCode(rs.getString(idx++));         //PRODUCT.CODE
                pnl.getProduct().setLegacyProductCode(rs.getString(idx++)); //SIZEDEFINITION.CODE
                pnl.setCustomCode(rs.getString(idx++));                 //DELIVERYSCHEME.CODE
                prod.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));//PRODUCT_DESC.DESCRIPTION
                int toBeDelivered = rs.getInt(idx++);                   //COALESCE(PACKINGNOTELINEPERDELSCHEME.TOBEDELIVEREDQTY, PACKINGNOTELINE.TOBEDELIVEREDAMOUNT)
                pnl.setToBeDeliveredAmount(toBeDelivered);
                pnl.setStandardAmount(rs.getInt(idx++));              //STRAIGHTEVENRETURN.QTYEXPECTED
                pnl.getProduct().setABCCode(rs.getString(idx++));           //REGISTRATIONUNIT.CODE
                pnl.setDeliveredAmount(rs.getInt(idx++));             //ONSITEINVENTORYADJUSTMENT.QUANTITY
                long distributionPointID = rs.getLong(idx++);           //PACKINGNOTE.DISTRIBUTIONPOINT_ID
                long productID = rs.getLong(idx++);                     //PACKINGNOTELINE.PRODUCT_ID
                long sizeID = rs.getLong(idx++);                        //PACKINGNOTELINE.SIZEDEFINITION_ID
                long finishingMethodID = rs.getLong(idx++);             //PACKINGNOTELINE.FINISHINGMETHOD_ID
                Date deliveryDate = rs.getDate(idx++);                  //PACKINGNOTE.DELIVERYDATE
                // Lines with no scheme take their average from packing note line totals. Split
                // lines take it from the per-scheme delivered quantities of the same scheme.
                if (pnlPerDeliverySchemeID <= 0) {
                    pnl.setVariationAmount(getDeliveredAmountForPDSExport(distributionPointID, productID, sizeID, finishingMethodID, deliveryDate));
                } else {
                    pnl.setVariationAmount(getDeliveredQuantityForPDSExport(distributionPointID, productID, sizeID, finishingMethodID, pnlPerDeliverySchemeID, deliveryDate));
                }
                // From here on, columns are read again after the scheme-based variation lookups
                // above. The index keeps running from where it stopped.
                pnl.setReplacementQty(rs.getInt(idx++));              //SOILCOUNTLINE.COUNTKEYPAD or STRAIGHTEVENRETURN.QTYRETURNED
                pnl.setAmount(rs.getFloat(idx++));                    //average delivered quantity
                pnl.setLocation(rs.getString(idx++));                   //ACTIVITY.CODE
                // This is 0 for lines with no scheme. It can be null when no scheme rows sum up,
                // and getInt then gives 0.
                int additionalQty = rs.getInt(idx++);                   //PACKINGNOTELINE.TOBEDELIVEREDAMOUNT - sum of PACKINGNOTELINEPERDELSCHEME.TOBEDELIVEREDQTY
                // The row's note number sits in the system user field. Note headers are pulled
                // from the iterator until the one with this number is written. Headers for notes
                // that have no rows here are written and skipped on the way. If the iterator never
                // returns this number, the loop does not end on its own.
                while (lastNoteNumber != pnl.getSystemUserID()) {
                    lastNoteNumber = ExportPDSProcedure.exportStopDeliveryNote(bw, notesIt);
                }
                // A line split over delivery schemes can have quantity left over that no scheme
                // covers. That extra is written once, as a line with no scheme (-1), before the
                // line's first scheme row. The lastID check keeps the extra from being written
                // again for the line's other scheme rows. The fields are then put back so the
                // scheme row itself is written with its own values.
                if (pnlPerDeliverySchemeID != -1 && additionalQty > 0 && lastID != pnl.getID()) {
                    pnl.setScannedBundles(-1);
                    pnl.setToBeDeliveredAmount(additionalQty);
                    ExportPDSProcedure.exportDeliveryNoteLine(bw, pnl);
                    pnl.setScannedBundles(pnlPerDeliverySchemeID);
                    pnl.setToBeDeliveredAmount(toBeDelivered);
                }
                ExportPDSProcedure.exportDeliveryNoteLine(bw, pnl);
                lastID = pnl.getID();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns lines that carry only their ids. They are linked to the pick list line through
     * origin rows of base line type 90 in the PACKINGNOTELINE table. The lines with the most
     * quantity still left to pick come first.
     */
    public ArrayList getPackingNoteLinesForMountingOrder(long pickListLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            String sqlStatement =
                    " select PNL.PACKINGNOTELINE_ID " +
                    "  FROM PICKLISTLINEORIGIN PLO, PACKINGNOTELINE PNL " +
                    "   WHERE PLO.PICKLISTLINE_ID = ? " +
                    "  AND PLO.BASELINETABLE_LINK_ID = PNL.Packingnoteline_Id " +
                    "  AND PLO.BASELINETYPE =  ? " +
                    "  AND PLO.BASELINETABLE =  ? " +
                    "           ORDER BY (PLO.QTYTOPICK - PLO.QTYPICKED) DESC";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, pickListLineID);
            stmt.setLong(idx++, 90L);
            stmt.setString(idx++, "PACKINGNOTELINE");
            rs = stmt.executeQuery();

            PackingNoteLine pnl = null;
            while (rs.next()) {
                pnl = new PackingNoteLine();
                int index = 1;
                pnl.setID(rs.getLong(index++));
                result.add(pnl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns the first matching line id, or 0 when there is none or after a handled error. If
     * several lines share the same product and size on one note, which one comes back is not
     * defined, because the query has no ordering.
     */
    public long getPackingNoteLine(long packingnoteID, long productID, long sizeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select a.packingnoteline_id " +
                    "from packingnoteline a " +
                    "where a.packingnote_id = ? and a.product_id = ? and a.sizedefinition_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return 0L;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Loads list of contents for specified packing note line.
     */
    public ArrayList getAllORPackingNoteLineContents(long packingNoteLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = null;
        try {
            String sqlStatement = "select PNLC.PRODUCT_ID, PNLC.SIZEDEFINITION_ID, PNLC.FINISHINGMETHOD_ID, PNLC.QUANTITY \n" +
                    "from PACKINGNOTELINECONTENT PNLC,PRODUCT P\n" +
                    "where PNLC.PACKINGNOTELINE_ID = ?\n" +
                    "and P.Product_Id = PNLC.Product_Id\n" +
                    "and P.Packtype = 2";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list still grows with every row read.
            list = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                PackContents object = new PackContents();
                object.setProduct(new Product(rs.getLong(1)));
                object.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                object.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                object.setAmount(rs.getInt(4));
                list.add(object);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // If the query fails the handler is called and null is returned when it does not throw, so
        // callers may get null rather than an empty list.
        return list;
    }


    /**
     * Load info about selected packing note line.
     */
    public PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtPLPC = null;
        ResultSet rs = null;
        PackingNoteLine resultPNL = null;
        boolean found = false;
        long sizeFound = -1;

        String sqlStatement =
                "SELECT pnl.deliveredcogqty, pnl.deliveredamount, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, " +
                        "d.customer_id, pn.deliverydate " +
                        "FROM packingnoteline pnl, packingnote pn, distributionpoint dp, department d " +
                        "WHERE pnl.packingnote_id = pn.packingnote_id AND pn.distributionpoint_id = dp.distributionpoint_id " +
                        "AND dp.department_id = d.department_id AND pnl.packingnoteline_id = ?";
        try {
            try {
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, pnlID);
                rs = stmt.executeQuery();
                // The star size is fetched before the row is read so the fallback query can use it
                // without another round trip inside the result handling.
                long sizeStarID = pdSizeDefinition.getSizeStarID();
                if (rs.next()) {
                    int index = 1;
                    resultPNL = new PackingNoteLine();
                    resultPNL.setDeliveredCogQty(rs.getInt(index++));
                    resultPNL.setDeliveredAmount(rs.getInt(index++));
                    long productID = rs.getLong(index++);// pnl.product_id
                    long sizeID = rs.getLong(index++); // pnl.sizedefinition_id
                    long finMetID = rs.getLong(index++); // pnl.finishingmethod_id

                    long customerID = rs.getLong(index++); // d.customer_id
                    java.sql.Date deliveryDate = rs.getDate(index++); // pn.deliverydate

                    // The first result set and statement are closed before the PLPC query reuses
                    // rs, so the finally block only has the PLPC resources left to release.
                    rs.close();
                    stmt.close();
                    stmtPLPC = con.prepareStatement("select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ PRODUCTLISTPERCUSTOMER_ID, CHARGEWASHESONLYFORCOG from PRODUCTLISTPERCUSTOMER "
                            + "where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ? ");

                    // The product list entry has to be active on the delivery date.
                    stmtPLPC.setLong(1, customerID);
                    stmtPLPC.setLong(2, productID);
                    stmtPLPC.setLong(3, sizeID);
                    stmtPLPC.setLong(4, finMetID);
                    stmtPLPC.setDate(5, deliveryDate);
                    stmtPLPC.setDate(6, deliveryDate);
                    rs = stmtPLPC.executeQuery();
                    if (rs.next()) {
                        found = true;
                        sizeFound = sizeID;
                    } else {
                        // fall back to the "star" size definition
                        rs.close();
                        // The PLPC statement is re-executed with only the size parameter replaced;
                        // customer, product, finishing method and both dates stay bound from the
                        // first attempt.
                        stmtPLPC.setLong(3, sizeStarID);
                        rs = stmtPLPC.executeQuery();
                        if (rs.next()) {
                            found = true;
                            sizeFound = sizeStarID;
                        }
                    }
                    // When neither the exact size nor the star size matches, the line is returned
                    // without a product list entry or prices, so priceCOG and price keep their
                    // defaults.
                    if (found) {
                        // rs here is whichever query matched last, so column 1 and 2 belong to the
                        // exact-size row or the star-size row.
                        ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
                        genericLoadInfo(plpc);
                        plpc.setChargeWashesOnlyForCOG(rs.getInt(2));
                        ArrayList prices = null;
                        // get PLPC prices
                        prices = pdProductListPerCustomer.getPrices(plpc.getID(), productID, sizeFound, finMetID, deliveryDate);
                        // Index 0 is read as the COG price and index 1 as the normal price; a list
                        // with fewer than two entries would fail here and be passed to the
                        // exception handler.
                        if (prices != null && !prices.isEmpty()) {
                            resultPNL.setPriceCOG((Double) prices.get(0));
                            resultPNL.setPrice((Double) prices.get(1));
                        }
                        resultPNL.setProductListPerCustomer(plpc);
                    }
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmtPLPC != null)
                    stmtPLPC.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // Null is returned when no packing note line matches the ID.
        return resultPNL;
    }


    /**
     * Sums the standard amount and the delivered amount of the packing note lines for the given
     * distribution point, delivery date, product, size definition and finishing method, leaving out
     * packing notes with status code 40.
     */
    public int[] computePrevStdAndNormAmounts(long distributionPointId, long productId, long sizeId, long finishingMethodId, java.sql.Date stockCountDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The array order follows the select columns, so index 0 is the standard amount and index
        // 1 the delivered amount.
        int[] ret = new int[2];  // 0 - standardamount, 1- deliveredamount
        try {
            String sqlStatement = "SELECT SUM(l.standardamount), SUM(l.deliveredamount) \n" +
                    "FROM packingnote n, status s, packingnoteline l \n" +

                    "WHERE n.packingnote_id = l.packingnote_id \n" +
                    "      AND n.status_id = s.status_id \n" +
                    "      AND n.distributionpoint_id = ? \n" +
                    "      AND n.deliverydate = ? \n" +
                    "      AND s.statustype = ? AND s.code <> ? \n" +
                    "      AND l.product_id = ? \n" +
                    "      AND l.sizedefinition_id = ? \n" +
                    "      AND l.finishingmethod_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, distributionPointId);
            stmt.setDate(idx++, stockCountDate);
            // Only statuses of type PN are joined, and packing notes whose status code is 40 are
            // left out of the sums.
            stmt.setString(idx++, "PN");
            stmt.setString(idx++, "40");
            stmt.setLong(idx++, productId);
            stmt.setLong(idx++, sizeId);
            stmt.setLong(idx++, finishingMethodId);
            rs = stmt.executeQuery();
            // An aggregate query always returns one row; when nothing matches the sums are null
            // and getInt reads them as 0, so the result is {0, 0}.
            if (rs.next()) {
                idx = 1;
                for (int i = 0; i < ret.length; i++) {
                    ret[i] = rs.getInt(idx++);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }


    /**
     * Returns TRUE if the PN has no delivered amount and no container gross weight, else returns FALSE.
     */
    public boolean isPackingNoteEmpty(long pnID) throws ServerArchipelException {
        int count = -1;
        // The outer join keeps a packing note that has no lines, so its container weight is still
        // counted; with no lines and no containers both NVLs give 0 and the note counts as empty.
        String sqlString = " SELECT NVL(  SUM (PNL.DELIVEREDAMOUNT), 0 )  " +
                "\t\t\t\t+  " +
                "\t\t\t\tNVL ( ( SELECT SUM (PNC.GROSSWEIGHT)  FROM PACKINGNOTECONTAINER PNC WHERE PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID ), 0)" +
                "  FROM   PACKINGNOTE PN, PACKINGNOTELINE PNL " +
                " WHERE  PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID(+) " +
                " AND PN.PACKINGNOTE_ID = " + pnID +
                " GROUP BY PN.PACKINGNOTE_ID";

        // A packing note that does not exist yields no row, which converts to -1 and so is not
        // reported as empty.
        count = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString), -1);
        return count == 0;
    }


    /**
     * Updates deliveredAmount for specified PackingNoteLine object.
     */
    public void updateDeliveredQty(boolean isLOG, int qty, long pnlID, boolean updateByAdding) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = null;
            // Adding mode increments the stored quantities by qty; otherwise they are overwritten
            // with qty.
            if (updateByAdding) {
                sqlStatement = "update packingnoteline pnl set " +
                        (isLOG ? "" : "deliveredCogQty = deliveredCogQty + ?, ") +
                        "deliveredamount = deliveredamount + ?, actualdelivery = actualdelivery + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where pnl.packingnoteline_id = ? ";
            } else {
                sqlStatement = "update packingnoteline pnl set " +
                        (isLOG ? "" : "deliveredCogQty = ?, ") +
                        "deliveredamount = ?, actualdelivery = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where pnl.packingnoteline_id = ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The COG parameter is bound only when its placeholder exists, keeping every later
            // parameter index aligned with the statement text.
            if (!isLOG) {
                stmt.setInt(index++, qty);
            }
            // The same qty is written to both deliveredamount and actualdelivery.
            stmt.setInt(index++, qty);
            stmt.setInt(index++, qty);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, pnlID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    /**
     * Returns the codes of the products on the specified PackingNotes that have no WeighingCategory.
     */
    public ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNotes) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String> products = new ArrayList<String>();

        // Null or empty input returns an empty list without opening a statement.
        if (packingNotes == null || packingNotes.isEmpty()) {
            return new ArrayList<String>();
        }

        try {
            String sqlStatement = "select distinct p.code,\n" +
                    "       p.weighingcategory_id\n" +
                    "from packingnoteline pnl,product p\n" +
                    "where pnl.product_id = p.product_id\n" +
                    "      and pnl.packingnote_id in ( ";
            StringBuilder sqlStatementSB = new StringBuilder();
            // The IDs are written straight into the IN list as numbers; an empty list was already
            // returned above, so the list is never "in ( )".
            for (int i = 0; i < packingNotes.size(); i++) {
                sqlStatementSB.append(packingNotes.get(i).longValue());
                if (i < packingNotes.size() - 1) {
                    sqlStatementSB.append(",");
                }
            }
            sqlStatement += sqlStatementSB.toString() + ")";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                String code = rs.getString(1);
                // read the weighing category only to check it for null
                rs.getLong(2);
                if (rs.wasNull()) {
                    products.add(code);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return products;
    }

    /**
     * Loads list of lines for the PackingNote needed for Container Shipping.
     */
    public List<PackingNoteLine> loadLinesForContainerShipping(long packingNoteID, boolean checkProductAndProductSizeWeights) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PackingNoteLine> list = new ArrayList<PackingNoteLine>();

        try {
            String sqlStatement = "select PNL.PACKINGNOTELINE_ID,\r\n" +
                    "       PNL.PRODUCT_ID,\r\n" +
                    "       PNL.SIZEDEFINITION_ID,\r\n" +
                    "       PNL.FINISHINGMETHOD_ID,\r\n" +
                    "       PNL.DELIVEREDAMOUNT,\r\n" +
                    "       P.WEIGHINGCATEGORY_ID,\r\n" +
                    getTheoreticalWeightStatement(checkProductAndProductSizeWeights) +
                    "  from PACKINGNOTELINE PNL\r\n" +
                    "  join PRODUCT P\r\n" +
                    "    on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    " where PNL.PACKINGNOTE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                PackingNoteLine packingNoteLine = new PackingNoteLine(rs.getLong(idx++));
                packingNoteLine.setProduct(new Product(rs.getLong(idx++)));
                packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                packingNoteLine.setDeliveredAmount(rs.getInt(idx++));
                // A null weighing category is read by getLong as 0, so the category object gets ID
                // 0 rather than being left null.
                packingNoteLine.getProduct().setWeighingCategory(new WeighingCategory(rs.getLong(idx++)));	// WeighingCategory can actually be null
                // The theoretical weight column is stored as the line amount; a missing
                // PRODUCTSIZE row gives null, which getDouble reads as 0.
                packingNoteLine.setAmount(rs.getDouble(idx++));
                list.add(packingNoteLine);
            }
            // Returning inside the try still runs the finally block, so the result set and
            // statement are closed before the list is handed back.
            return list;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled SQLException; callers then get an empty list.
        return new ArrayList<PackingNoteLine>();
    }

    /**
     * Returns the sub-select that reads the theoretical weight of a packing note line as column WEIGHT.
     */
    private static String getTheoreticalWeightStatement(boolean checkProductAndProductSizeWeights) {
        // With the check enabled, a product size weight of 0 is replaced by the product weight;
        // for example PS weight 0 and product weight 1.2 gives 1.2, while PS weight 0.8 gives 0.8.
        if (checkProductAndProductSizeWeights) {
            // product size weight, falling back to the product weight when it is 0
            return "(select DECODE(PS.THEORETICALWEIGHT,\r\n" +
                    "                      0,\r\n" +
                    "                      P.THEORETICALWEIGHT,\r\n" +
                    "                      PS.THEORETICALWEIGHT)\r\n" +
                    "          from PRODUCTSIZE PS\r\n" +
                    "         where PS.PRODUCT_ID = P.PRODUCT_ID\r\n" +
                    "           and PS.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID) WEIGHT\r\n";
        } else {
            // product size weight only
            return "(select PRODSIZE.THEORETICALWEIGHT\r\n" +
                    "          from PRODUCTSIZE PRODSIZE\r\n" +
                    "         where PNL.PRODUCT_ID = PRODSIZE.PRODUCT_ID\r\n" +
                    "           and PRODSIZE.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID) WEIGHT\r\n";
        }
    }


    /**
     * Creates list of PackingNoteLine elements with a mat finishing code for specified RouteControl records, with
     * their stop, customer, product, invoice and route details.
     */
    public List<PackingNoteLine> getLinesForExportMatSortInfoPositek(List<RouteControl> routes) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PackingNoteLine> al = new ArrayList<PackingNoteLine>();
        try {
            // Rows come only from stops with status 0, 3 or 4 and from products whose finishing
            // code is marked as mat ('Y'); the sort order groups them by driving date, route and
            // stop.
            String sqlStatement = "select pcl.packingnoteline_id,\n" +
                    "       pc.packingnote_id,\n" +
                    "       s.stop_id,\n" +
                    "       s.stopnumber,\n" +
                    "       c.customer_id,\n" +
                    "       c.customernumber,\n" +
                    "       c.name,\n" +
                    "       prod.product_id,\n" +
                    "       prod.code,\n" +
                    getCFsDescriptionSubSelect("prod.product_id", "product", getSession().getCurrentLanguage().getID() + "") +
                    "       , sz.sizedefinition_id,\n" +
                    "       sz.code,\n" +
                    getCFsDescriptionSubSelect("sz.sizedefinition_id", "sizedefinition", getSession().getCurrentLanguage().getID() + "") +
                    "       , fm.finishingmethod_id,\n" +
                    "       fm.code,\n" +
                    getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", getSession().getCurrentLanguage().getID() + "") + ", pcl.tobedeliveredamount      " +
                    ",  ih.invoiceheader_id,\n" +
                    "       ih.invoicenumber, \n" +
                    "       pg.productgroup_id,\n" +
                    "       a.activity_id,\n" +
                    "       a.code, " +
                    "            rc.routecontrol_id,\n" +
                    "            rc.drivingdate,\n" +
                    "             rc.originaldrivingdate,\n" +
                    "             rc.route_id, r.routenumber,  r.description" +
                    "   from routecontrol rc\n" +
                    "  left outer join invoiceheader ih on ih.routecontrol_id =\n" +
                    "                                      rc.routecontrol_id,\n" +
                    " route r, customer_link c, stop s,\n" +
                    " packingnote pc, packingnoteline pcl,\n" +
                    " finishingcode fc, product prod,\n" +
                    " finishingmethod fm, sizedefinition sz, productgroup pg, activity a \n" +
                    " where s.routecontrol_id = rc.routecontrol_id\n" +
                    "   and (s.status in (0, 3, 4))\n" +
                    "   and pc.stop_id = s.stop_id\n" +
                    "   and pcl.packingnote_id = pc.packingnote_id\n" +
                    "   and pcl.product_id = prod.product_id\n" +
                    "   and pcl.finishingmethod_id = fm.finishingmethod_id\n" +
                    "   and pcl.sizedefinition_id = sz.sizedefinition_id\n" +
                    "   and fc.finishingcode_id = prod.finishingcode_id\n" +
                    "   and fc.matfinishingcode = 'Y' \n" +
                    "   and rc.route_id = r.route_id\n" +
                    "   and c.customer_id = s.customer_link_id\n" +
                    "   and prod.productgroup_id = pg.productgroup_id \n" +
                    "   and pg.activity_id = a.activity_id " +
                    "   and " + prepareConditionsForSqlInSplitted("rc.routecontrol_id", routes.size()) + "" +
                    "   order by rc.drivingdate,\n" +
                    "          r.routenumber,\n" +
                    "          s.stopnumber desc,\n" +
                    "          c.customernumber,\n" +
                    "          pc.notenumber desc,\n" +
                    "          prod.code,\n" +
                    "          sz.code,\n" +
                    "          fm.code\n";
            stmt = con.prepareStatement(sqlStatement);
            // The number of placeholders produced by prepareConditionsForSqlInSplitted must match
            // routes.size(); each route control ID is bound in order starting at 1.
            for (int i = 0; i < routes.size(); i++) {
                stmt.setLong(i + 1, routes.get(i).getID());
            }
            rs = stmt.executeQuery();
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                PackingNoteLine pnl = new PackingNoteLine(rs.getLong(idx++));
                pnl.setPackingNote(new PackingNote(rs.getLong(idx++)));
                pnl.getPackingNote().setStop(new Stop(rs.getLong(idx++)));
                pnl.getPackingNote().getStop().setStopNumber(rs.getInt(idx++));
                pnl.getPackingNote().getStop().setCustomer(new Customer(rs.getLong(idx++)));
                pnl.getPackingNote().getStop().getCustomer().setNumber(rs.getLong(idx++));
                pnl.getPackingNote().getStop().getCustomer().setName(rs.getString(idx++));
                pnl.setProduct(new Product(rs.getLong(idx++)));
                pnl.getProduct().setCode(rs.getString(idx++));
                pnl.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                pnl.getSizeDefinition().setCode(rs.getString(idx++));
                pnl.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                pnl.getFinishingMethod().setCode(rs.getString(idx++));
                pnl.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setToBeDeliveredAmount(rs.getInt(idx++));
                // The invoice header comes from a left outer join, so a null ID means the route
                // control has no invoice and the header is set to null.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    pnl.setInvoiceHeader(new InvoiceHeader(id));
                    pnl.getInvoiceHeader().setInvoiceNumber(rs.getLong(idx++));
                } else {
                    pnl.setInvoiceHeader(null);
                    // skip the invoice number column
                    idx++;
                }

                pnl.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
                pnl.getProduct().getProductGroup().setActivity(new Activity(rs.getLong(idx++)));
                pnl.getProduct().getProductGroup().getActivity().setCode(rs.getString(idx++));

                pnl.getPackingNote().setRouteControl(new RouteControl(rs.getLong(idx++)));
                pnl.getPackingNote().getRouteControl().setDrivingDate(rs.getDate(idx++));
                pnl.getPackingNote().getRouteControl().setOriginalDrivingDate(rs.getDate(idx++));
                pnl.getPackingNote().getRouteControl().setRoute(new Route(rs.getLong(idx++)));
                pnl.getPackingNote().getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
                pnl.getPackingNote().getRouteControl().getRoute().setDescription(rs.getString(idx++));
                al.add(pnl);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled exception; callers then get an empty list.
        return new ArrayList<PackingNoteLine>();
    }

  /**
   * Sums the to-be-delivered amount of lines on the stop's packing notes whose product finishing
   * code is flagged as mat finishing. An aggregate query always returns one row, so an empty match
   * yields SQL NULL, which getInt reads as 0.
   */
  public int getDeliveredAmountForExportMatSortInfoPositek(long stopID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try {
      sqlStatement = "select sum(pnl.tobedeliveredamount)\n" +
          "          from packingnote     pn,\n" +
          "               packingnoteline pnl,\n" +
          "               product         pr,\n" +
          "               finishingcode   fc\n" +
          "         where pn.packingnote_id = pnl.packingnote_id\n" +
          "           and pnl.product_id = pr.product_id\n" +
          "           and fc.finishingcode_id = pr.finishingcode_id\n" +
          "           and fc.matfinishingcode = 'Y' \n" +
          "           and pn.stop_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stopID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getInt(1);
      }
      else {
        return 0;
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  public boolean hasInternalCalc() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
  }

  /**
   * Returns not-yet-invoiced packing note lines for the given work orders. Each line's amount is
   * the summed garment sales history amount that is also not yet invoiced. workOrders must hold
   * Long ids, because each element is cast to Long when bound. The result is null if the query
   * fails and the handler does not throw.
   */
  public List<PackingNoteLine> getPackingNoteLinesForSalesOrderDiscount(ArrayList workOrders, Date startDate, Date endDate,
      List<Long> deliveryNotesIDs) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    List<PackingNoteLine> al = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try {
      // The select column order must match the idx++ reads in the loop below. The group by must
      // list every non-aggregated column.
      sqlStatement = "select pnl.packingnoteline_id, pnl.packingnote_id, pn.deliverydate, pnl.product_id, sum(gsh.amount), pn.distributionpoint_id, dp.costcenter_id, pn.processbusinessunit_id, wo.discountpercentage\n" +
          "  from packingnote pn, packingnoteline pnl, garmentsaleshistory gsh, distributionpoint dp, workorder wo\n" +
          " where pn.packingnote_id = pnl.packingnote_id\n" +
          " and pn.distributionpoint_id = dp.distributionpoint_id\n" + 
          " and pn.salesnote_id = wo.workorder_id\n" +
          " and pnl.invoiceheader_id is null \n" +
          "   and pn.salesnote_id in (" + PersistenceDelegate.getParams(workOrders.size()) + " )\n";
      if (deliveryNotesIDs != null && !deliveryNotesIDs.isEmpty()) {
        sqlStatement = sqlStatement + "   and pn.packingnote_id in (" + PersistenceDelegate.getParams(deliveryNotesIDs.size()) + " )\n";
      }
      // The optional delivery-note filter is appended before the date range, so its parameters are
      // bound before the dates. Both dates must be non-null for the date range to apply; if only
      // one is given, no date filter is used.
      sqlStatement = sqlStatement + 
                     "   and gsh.packingnoteline_id = pnl.packingnoteline_id\n" +
                     "   and gsh.invoiceheader_id is  null \n" +
                     (startDate != null && endDate != null ? " and pn.deliverydate >= ? and pn.deliverydate <= ? " : "") +
                     " group by pnl.packingnoteline_id, pnl.packingnote_id, pn.processbusinessunit_id ,wo.discountpercentage, pnl.product_id, pn.deliverydate, dp.costcenter_id, pn.distributionpoint_id";
      stmt = con.prepareStatement(sqlStatement);

      // After this loop j equals workOrders.size(), one below the next free 1-based index; the
      // increment below corrects that. Keep the binding order (work orders, then delivery notes,
      // then the two dates) the same as the order the placeholders are appended to the SQL.
      int j = 0;
      for (j = 0; j < workOrders.size(); j++) {
        stmt.setLong(j + 1, (Long)workOrders.get(j));
      }
      // move j to the first parameter index after the work order ids
      j++;
      if (deliveryNotesIDs != null && !deliveryNotesIDs.isEmpty()) {
        int k = 0;
        for (k = 0; k < deliveryNotesIDs.size(); k++) {
            stmt.setLong(j++, deliveryNotesIDs.get(k));
        }
      }    
      if (startDate != null && endDate != null) {
        stmt.setDate(j++, startDate);
        stmt.setDate(j++, endDate);
      }

      rs = stmt.executeQuery();
      al = new ArrayList<PackingNoteLine>();
      PackingNoteLine pnl = null;
      while (rs.next()) {
        int idx = 1;
          pnl = new PackingNoteLine(rs.getLong(idx++));
          pnl.setPackingNote(new PackingNote(rs.getLong(idx++)));
          pnl.getPackingNote().setDeliveryDate(rs.getDate(idx++));
          pnl.setProduct(new Product(rs.getLong(idx++)));
          pnl.setAmount(rs.getDouble(idx++));
          pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
          pnl.getPackingNote().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
          pnl.getPackingNote().setProcessBU(new BusinessUnit(rs.getLong(idx++)));
          // The ninth column is the work order's discount percentage, and it is stored in the
          // line's tax percentage field.
          pnl.setTaxPercentage(rs.getDouble(idx++));
          al.add(pnl);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Sets two totals on the work order. The quantity being packed is the to-be-delivered amount on
   * packing notes in the new or in-progress status. The quantity packed is the delivered amount on
   * printed packing notes. Notes in any other status are excluded by the IN filter.
   */
  public void fillPackedQuantitiesForSalesOrder(DTOWorkOrderSalesNotesTable workOrder) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    try {
      // The status ids are resolved before the SQL is built because they are concatenated into the
      // statement text rather than bound as parameters.
      long statusInProgressID = deliveryService.getStatus("PN", "20").getID();
      long statusNewID  = deliveryService.getStatus("PN", "10").getID();
      long statusPrintedID = deliveryService.getStatus("PN", "30").getID();
      sqlStatement = "select sum(case\r\n" + 
                     "             when PN.STATUS_ID = " + statusNewID + " or PN.STATUS_ID = " + statusInProgressID + " then\r\n" + 
                     "              PNL.TOBEDELIVEREDAMOUNT\r\n" + 
                     "             else\r\n" + 
                     "              0\r\n" + 
                     "           end),\r\n" + 
                     "       sum(case\r\n" + 
                     "             when PN.STATUS_ID = " + statusPrintedID + " then\r\n" + 
                     "              PNL.DELIVEREDAMOUNT\r\n" + 
                     "             else\r\n" + 
                     "              0\r\n" + 
                     "           end)\r\n" + 
                     "  from PACKINGNOTE PN, PACKINGNOTELINE PNL\r\n" + 
                     " where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" + 
                     "   and PN.SALESNOTE_ID = ? \r\n" + 
                     "   and PN.STATUS_ID in (" + statusNewID + ", " + statusInProgressID + ", " + statusPrintedID + ")\r\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, workOrder.getID());
      rs = stmt.executeQuery();
      // If no rows match, SUM gives SQL NULL, and getDouble returns 0 for it, so both quantities
      // become 0.
      if (rs.next()) {
        workOrder.setQuantityBeingPacked(rs.getDouble(1));
        workOrder.setQuantityPacked(rs.getDouble(2));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Links every still-uninvoiced packing note line behind the given sales histories to the invoice
   * header. Lines that already carry an invoice header are left unchanged, so a repeated call does
   * not move lines to another invoice. An empty or null list does nothing.
   */
  public void setLinesToInvoicedForSalesOrder(List<DTOGarmentSalesHistory> arGarmentSalesHistories, InvoiceHeader invoiceHeader) 
  throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

    try {
      if (arGarmentSalesHistories == null || arGarmentSalesHistories.isEmpty()) {
        return;
      }
      
      // The IN condition takes one placeholder per sales history. The placeholders are bound after
      // the three SET parameters, in list order.
      String sqlIn = "";
      sqlIn = sqlIn + " AND PNL.PACKINGNOTELINE_ID IN\n" + 
              "       (SELECT GSH.PACKINGNOTELINE_ID\n" +
              "          FROM GARMENTSALESHISTORY GSH\n" +
              "         WHERE " + prepareConditionsForSqlInSplitted("GSH.GARMENTSALESHISTORY_ID", arGarmentSalesHistories.size()) + " )" ;
      sqlStatement = "UPDATE PACKINGNOTELINE PNL \n" +
                     "                      SET PNL.INVOICEHEADER_ID = ? ,\n" +
                     "                          PNL.SYSTEMUSER_ID = ?, " + 
                     "                          PNL.TIMESTAMP = ? " +
                     " WHERE PNL.INVOICEHEADER_ID IS NULL \n" + sqlIn;
      stmt = con.prepareStatement(sqlStatement);

      // The binding order follows the statement: invoice header, user, timestamp, then the sales
      // history ids.
      int index = 1;
      stmt.setLong(index++, invoiceHeader.getID());
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, timestamp);
      
      for(int i = 0; i < arGarmentSalesHistories.size(); i++) {
        stmt.setLong(index++, arGarmentSalesHistories.get(i).getID());
      }

      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Returns the distinct packing note ids whose lines were linked to this invoice header through
   * the given sales histories. Call it after setLinesToInvoicedForSalesOrder, because it filters
   * on INVOICEHEADER_ID. An empty or null list gives an empty list, not null.
   */
  public List<Long> getPackingNoteFromSalesOrder(List<DTOGarmentSalesHistory> arGarmentSalesHistories, InvoiceHeader invoiceHeader) 
  throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    List<Long> packingNotesIDs = new ArrayList<Long>();

    try {
      if (arGarmentSalesHistories == null || arGarmentSalesHistories.isEmpty()) {
        return packingNotesIDs;
      } 
      
      sqlStatement = " select distinct PNL.PACKINGNOTE_ID " + 
                     "\t\tfrom PACKINGNOTELINE PNL " + 
                     "  where PNL.INVOICEHEADER_ID = ? " + 
                     " \t and PNL.PACKINGNOTELINE_ID in " + 
                     "       (select GSH.PACKINGNOTELINE_ID " + 
                     "          from GARMENTSALESHISTORY GSH " + 
                     "         where " + prepareConditionsForSqlInSplitted("GSH.GARMENTSALESHISTORY_ID", arGarmentSalesHistories.size()) + " " +  
                     "\t\t\t)";
      
      stmt = con.prepareStatement(sqlStatement);

      // The invoice header id fills the first placeholder; the sales history ids follow in list
      // order.
      int index = 1;
      stmt.setLong(index++, invoiceHeader.getID());
      for(int i = 0; i < arGarmentSalesHistories.size(); i++) {
        stmt.setLong(index++, arGarmentSalesHistories.get(i).getID());
      }

      rs = stmt.executeQuery();
      while (rs.next()) {
        packingNotesIDs.add(rs.getLong(1));
      }      
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return packingNotesIDs;
  }

  /**
   * Total to-be-delivered amount of extra-bag products on one packing note. The result is 0 when
   * there are none, because the SQL NULL sum reads as 0.
   */
  public int getExtraBagsQty(long pnId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try {
      sqlStatement = "select sum(pnl.tobedeliveredamount) " +
                     "  from packingnoteline pnl, product p " +
                     " where pnl.product_id = p.product_id " +
                     "   and pnl.packingnote_id = ? " +
                     "   and p.extrabag = 'Y' ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, pnId);
      rs = stmt.executeQuery();
      
      if (rs.next()) {
        return rs.getInt(1);
     }
      else return 0;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    
    return 0;
  }
  
  public boolean hasLoadOptimiser() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
  }

  /**
   * True if another printed packing note exists for the same delivery date and distribution point
   * with a line for the same product, size and finishing method and a non-zero auto-replacement
   * quantity. The line's own packing note is excluded by id. The packing note, distribution point,
   * size definition and finishing method must be set on pnl.
   */
  public boolean existsOtherProcessedPNWithAutoReplacement(PackingNoteLine pnl) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    // The printed status id is inlined into the SQL text, so it has to be resolved before the
    // statement is prepared.
    long statusPrintedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
    try {
      sqlStatement = "select 1\n" +
                     "from PACKINGNOTE PN\n" +
                     "where PN.DELIVERYDATE = ?\n" +
                     "and PN.PACKINGNOTE_ID <> ?\n" +
                     "and PN.DISTRIBUTIONPOINT_ID = ?\n" +
                     "and PN.STATUS_ID = " + statusPrintedID + "\n" +
                     "and exists (select 1\n" + 
                     "          from PACKINGNOTELINE PNL\n" +
                     "          where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
                     "           and PNL.PRODUCT_ID = ?\n" +
                     "           and PNL.SIZEDEFINITION_ID = ?\n" +
                     "           and PNL.FINISHINGMETHOD_ID = ?\n" + 
                     "           and PNL.AUTOREPLACEMENTQTY <> 0)";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setDate(idx++, pnl.getPackingNote().getDeliveryDate());
      stmt.setLong(idx++, pnl.getPackingNote().getID());
      stmt.setLong(idx++, pnl.getPackingNote().getDistributionPoint().getID());
      stmt.setLong(idx++, pnl.getProduct().getID());
      stmt.setLong(idx++, pnl.getSizeDefinition().getID());
      stmt.setLong(idx, pnl.getFinishingMethod().getID());
      
      rs = stmt.executeQuery();
      
      return rs.next();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Returns the id of a line on the packing note matching product, size and finishing method, or
   * -1 if none exists. If several match, the first row returned is used, and its order is not
   * defined.
   */
  public long existsPackingNoteLineForPNAndUI(long pnID, long productID, long sizeDefID, long finMetID )  throws ServerArchipelException   {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long pnlID = -1;
    try {
        sqlStatement = "SELECT PNL.PACKINGNOTELINE_ID\n" + 
                       "  FROM PACKINGNOTELINE PNL\n" + 
                       " WHERE PNL.PACKINGNOTE_ID = ?\n" + 
                       "   AND PNL.PRODUCT_ID = ?\n" + 
                       "   AND PNL.SIZEDEFINITION_ID = ?\n" + 
                       "   AND PNL.FINISHINGMETHOD_ID = ?\n";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, pnID);
        stmt.setLong(2, productID);
        stmt.setLong(3, sizeDefID);
        stmt.setLong(4, finMetID);
        rs = stmt.executeQuery();
        if (rs.next())  {            
          pnlID = rs.getLong(1);
        }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);              
    }

    return pnlID;
  }
  
  /**
   * Builds display-only lines for a packing note from its delivery scans, one per product code,
   * description, size and finishing method. The count of scans becomes the delivered amount. The
   * description comes from the given language and is null when no translation exists, because of
   * the outer join. The result is null if the query fails and the handler does not throw.
   */
  public ArrayList getPNLforPackingTS(long pnID, long languageID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    
    ArrayList al = null;
    
    try {
      sqlStatement = "select p.code, p_desc.description, sd.code, fm.code, count(1)\n" +
                     "  from deliveryscan ds, sizedefinition sd, finishingmethod fm, product p\n" +
                     "  left outer join product_desc p_desc\n" +
                     "    on p_desc.product_id = p.product_id\n" +
                     "    and p_desc.language_id = ?\n" +
                     " where ds.product_link_id = p.product_id\n" +
                     "   and ds.sizedefinition_link_id = sd.sizedefinition_id\n" +
                     "   and ds.finishingmethod_id = fm.finishingmethod_id\n" +
                     "   and ds.packingnote_id = ?\n" +
                     "   group by(p.code,p_desc.description, sd.code, fm.code)\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, languageID);
      stmt.setLong(2, pnID);

      rs = stmt.executeQuery();
      // The fetch size only sets the initial capacity; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        int idx = 1;
        PackingNoteLine pnl = new PackingNoteLine();
        Product p = new Product();
        SizeDefinition sd = new SizeDefinition();
        FinishingMethod fm = new FinishingMethod();
        
        p.setCode(rs.getString(idx++));
        p.setDescription(rs.getString(idx++));
        pnl.setProduct(p);
        
        sd.setCode(rs.getString(idx++));
        pnl.setSizeDefinition(sd);
        
        fm.setCode(rs.getString(idx++));
        pnl.setFinishingMethod(fm);
        
        pnl.setDeliveredAmount(rs.getInt(idx++));
        pnl.setOrigin(2);
        
        al.add(pnl);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    
    return al;
  }
  
  /**
   * Looks up the most recent issue history (highest id) for this product and size that records a
   * substitute. It returns a line carrying only the substitute product and size, or null if none
   * is found. Ids of 0 or below are treated as no substitute.
   */
  public PackingNoteLine getSubstituteItemForPNLProduct(long productID, long sdID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    PackingNoteLine pnl = null;

    try {
      sqlStatement = "select ih.substituteforproduct_id, ih.substituteforsizedefinition_id\n" + 
                     "  from DELIVERYSCAN ds, packingnote pn, issuehistory ih\n" + 
                     " where ds.packingnote_id = pn.packingnote_id\n" + 
                     "   and ds.uniqueitem_link_id = ih.uniqueitem_link_id\n" + 
                     "   and ds.customer_link_id = ih.customer_link_id\n" + 
                     "   and ih.substituteforproduct_id is not null\n" + 
                     "   and ih.substituteforsizedefinition_id is not null\n" + 
                     "   and ih.product_link_id = ?\n" + 
                     "   and ih.sizedefinition_link_id = ?\n" + 
                     " order by ih.issuehistory_id desc ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sdID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        long substituteProductID = rs.getLong(1);
        long substituteSizeID = rs.getLong(2);
        if (substituteProductID > 0 && substituteSizeID > 0) {
          pnl = new PackingNoteLine();
          pnl.setProduct(new Product(substituteProductID));
          pnl.setSizeDefinition(new SizeDefinition(substituteSizeID));
        }

      }
    }
    catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return pnl;
  }
  
  /**
   * Inserts one content row for the line. Use existsPackingNoteLineContentForPNL first to decide
   * between this and the update, since the same key is used by both.
   */
  public void createPackingNoteLineContents (PackingNoteLine pnl, long productID, long sizeDefID, long finMethodID, int amount) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

    try {
      sqlStatement = "insert into PACKINGNOTELINECONTENT(PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, pnl.getID());
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefID);
      stmt.setLong(index++, finMethodID);
      stmt.setInt(index++, amount);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, timestamp);
      stmt.execute();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }
  
  
  /**
   * Overwrites the quantity rather than adding to it. If no content row matches the key, nothing
   * is updated and no error is raised.
   */
  public void updatePackingNoteLineContentsQuantity (PackingNoteLine pnl, long productID, long sizeDefID, long finMethodID, int quantity) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

    try {
      sqlStatement = "update packingnotelinecontent pnlc\n" + 
                     "   set pnlc.quantity = ?, pnlc.systemuser_id = ?, pnlc.timestamp = ?\n" + 
                     " where pnlc.packingnoteline_id = ?\n" + 
                     "   and pnlc.product_id = ?\n" + 
                     "   and pnlc.sizedefinition_id = ?\n" + 
                     "   and pnlc.finishingmethod_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      
      int index = 1;
      stmt.setInt(index++, quantity);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, timestamp);
      stmt.setLong(index++, pnl.getID());
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefID);
      stmt.setLong(index++, finMethodID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }              
  }
  
  /**
   * True if a content row exists for this line, product, size and finishing method.
   */
  public boolean existsPackingNoteLineContentForPNL (long packingnotelineID, long productID, long sizeDefID, long finMethodID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    boolean result = false;
    try {
        sqlStatement = "select 1\n" +
                       " from packingnotelinecontent pnlc " +
                       " where pnlc.packingnoteline_id = ?\n" + 
                       "   and pnlc.product_id = ?\n" + 
                       "   and pnlc.sizedefinition_id = ?\n" + 
                       "   and pnlc.finishingmethod_id = ?";
        stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        stmt.setLong(index++, packingnotelineID);
        stmt.setLong(index++, productID);
        stmt.setLong(index++, sizeDefID);
        stmt.setLong(index++, finMethodID);
        rs = stmt.executeQuery();
        if (rs.next())  {            
          result = true;
        }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);              
    }

    return result;
  }

    @SuppressWarnings("Duplicates")
    public int getAssembledQtyForPNL(long pnId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The parameter is matched against PACKINGNOTELINE_ID, so a line id is expected despite
        // the name pnId.
        String sqlStatement = "SELECT PNL.ASSEMBLEDQUANTITY\n" +
                "  FROM PACKINGNOTELINE PNL\n" +
                " WHERE PNL.PACKINGNOTELINE_ID = ?";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else
                return 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    public void updateCustomerPNline(PackingNoteLine pnl) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;

        try {

            // Subtracts this line's quantities from the matching line of the bulk note. The match
            // is on product, size, finishing method and the note's bulk packing note id, so the
            // same values must not be applied twice. All matching rows are reduced.
            String sqlUpdate = "update PACKINGNOTELINE" +
                    "\t\t set ACTUALDELIVERY = ACTUALDELIVERY - ?," +
                    "\t\t \t\t TOBEDELIVEREDAMOUNT = TOBEDELIVEREDAMOUNT - ?," +
                    "\t\t \t\t STANDARDAMOUNT = STANDARDAMOUNT - ?," +
                    "\t\t \t\t VARIATIONAMOUNT = VARIATIONAMOUNT - ?," +
                    "\t\t\t\t SYSTEMUSER_ID = ?, " +
                    "\t\t\t\t TIMESTAMP = ?" +
                    "  where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and PACKINGNOTE_ID = ?";

            stmtUpdate = con.prepareStatement(sqlUpdate);

            int idx = 1;
            stmtUpdate.setInt(idx++, pnl.getActualDelivery());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getStandardAmount());
            stmtUpdate.setInt(idx++, pnl.getVariationAmount());
            stmtUpdate.setLong(idx++, this.getSysUserID());
            stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmtUpdate.setLong(idx++, pnl.getProduct().getID());
            stmtUpdate.setLong(idx++, pnl.getSizeDefinition().getID());
            stmtUpdate.setLong(idx++, pnl.getFinishingMethod().getID());
            // Uses the bulk note id, not this line's own note id.
            stmtUpdate.setLong(idx++, pnl.getPackingNote().getBulkPackingNoteID());

            // ---------------------------------------
            // Execute UPDATE
            // ---------------------------------------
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

    @SuppressWarnings("Duplicates")
    public void updateDeliveredQtyOnLinkedPNline(long pnID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;

        try {
            long sizeStarID = pdSizeDefinition.getSizeStarID();
            Date currentDate = Date.valueOf(LocalDate.now());

            // Delivered amount is copied from the actual delivery. The COG quantity also takes the
            // actual delivery when the customer's product list has an active entry with billing
            // method 3 or 4 and the COG-washes flag 1 or 3. The exact size is tried first, then
            // the size row from getSizeStarID(), and 0 is used when neither matches. The row is
            // updated only when the note has no delivery scans for that product, size and
            // finishing method, SCANNEDBUNDLES equals the bound 0, and no active product-list
            // entry is marked CODEUNIQUELY = 'Y'.
            String sqlUpdate = "UPDATE PACKINGNOTELINE PNL " +
                    "   SET PNL.DELIVEREDAMOUNT = PNL.ACTUALDELIVERY, " +
                    "       PNL.DELIVEREDCOGQTY = (coalesce ( (SELECT PNL.ACTUALDELIVERY FROM PRODUCTLISTPERCUSTOMER PLPC  " +
                    "\t\t\t\t\tWHERE PLPC.CUSTOMER_ID =  " +
                    "\t\t\t\t\t\t\t\t(SELECT D.CUSTOMER_ID FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D  " +
                    "\t\t\t\t\t \t\t\tWHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID AND PN.DISTRIBUTIONPOINT_ID=DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID )" +
                    "\t\t\t\t\t\tAND PLPC.PRODUCT_ID = PNL.PRODUCT_ID AND PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID " +
                    "           AND PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID AND (PLPC.BILLINGMETHOD = ? OR PLPC.BILLINGMETHOD = ?)" +
                    "\t\t\t\t\t\tAND (PLPC.CHARGEWASHESONLYFORCOG = ? OR PLPC.CHARGEWASHESONLYFORCOG =  ?) AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE >= ?) , " +
                    "\t\t\t\t\t(SELECT PNL.ACTUALDELIVERY FROM PRODUCTLISTPERCUSTOMER PLPC  " +
                    "\t\t\t\t\t\tWHERE PLPC.CUSTOMER_ID =  " +
                    "\t\t\t\t\t\t\t\t\t(SELECT D.CUSTOMER_ID FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D  " +
                    "\t\t\t\t\t \t\t\t\tWHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID AND PN.DISTRIBUTIONPOINT_ID=DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID )" +
                    "\t\t\t\t\t\tAND PLPC.PRODUCT_ID = PNL.PRODUCT_ID AND PLPC.SIZEDEFINITION_ID = ? " +
                    "           AND PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID AND (PLPC.BILLINGMETHOD = ? OR PLPC.BILLINGMETHOD = ?) " +
                    "\t\t\t\t\t\tAND (PLPC.CHARGEWASHESONLYFORCOG = ? OR PLPC.CHARGEWASHESONLYFORCOG =  ?) AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE >= ?),  0) ) , " +
                    "       PNL.SYSTEMUSER_ID   = ?, " +
                    "       PNL.TIMESTAMP       = ? " +
                    " WHERE PNL.PACKINGNOTE_ID = ? " +
                    "\t\tAND NOT EXISTS (SELECT 1 " +
                    "           FROM DELIVERYSCAN DS " +
                    "         WHERE DS.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
                    "           AND DS.PRODUCT_LINK_ID = PNL.PRODUCT_ID " +
                    "           AND DS.SIZEDEFINITION_LINK_ID = PNL.SIZEDEFINITION_ID " +
                    "           AND DS.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)" +
                    "    AND PNL.SCANNEDBUNDLES = ? " +
                    "    AND NOT EXISTS (SELECT 1\n" +
                    "                   FROM PRODUCTLISTPERCUSTOMER PLPC\n" +
                    "                  WHERE PLPC.CUSTOMER_ID =\n" +
                    "                        (SELECT D.CUSTOMER_ID\n" +
                    "                           FROM PACKINGNOTE       PN,\n" +
                    "                                DISTRIBUTIONPOINT DP,\n" +
                    "                                DEPARTMENT        D\n" +
                    "                          WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
                    "                            AND PN.DISTRIBUTIONPOINT_ID =\n" +
                    "                                DP.DISTRIBUTIONPOINT_ID\n" +
                    "                            AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID)\n" +
                    "                    AND PLPC.PRODUCT_ID = PNL.PRODUCT_ID\n" +
                    "                    AND PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
                    "                    AND PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\n" +
                    "                    AND PLPC.DATEACTIVE <= ? \n" +
                    "                    AND PLPC.DATEINACTIVE >= ? \n" +
                    "                    AND PLPC.CODEUNIQUELY = 'Y')";


            stmtUpdate = con.prepareStatement(sqlUpdate);

            // SELECT
            int idx = 1;
            // Parameter order must follow the placeholders exactly: six for the exact-size lookup,
            // seven for the size fallback, two for SET, two for the note and scanned-bundle
            // filter, then two dates for the CODEUNIQUELY check. That makes 19 in all.
            stmtUpdate.setInt(idx++, 3);
            stmtUpdate.setInt(idx++, 4);
            stmtUpdate.setInt(idx++, 1);
            stmtUpdate.setInt(idx++, 3);
            stmtUpdate.setDate(idx++, currentDate);  // currentDate
            stmtUpdate.setDate(idx++, currentDate);

            // The fallback lookup matches on this size id instead of the line's own size.
            stmtUpdate.setLong(idx++, sizeStarID);
            stmtUpdate.setInt(idx++, 3);
            stmtUpdate.setInt(idx++, 4);

            stmtUpdate.setInt(idx++, 1);
            stmtUpdate.setInt(idx++, 3);

            stmtUpdate.setDate(idx++, currentDate);  // currentDate
            stmtUpdate.setDate(idx++, currentDate);

            // SET
            stmtUpdate.setLong(idx++, this.getSysUserID());
            stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            // ID
            stmtUpdate.setLong(idx++, pnID);
            // Binds PNL.SCANNEDBUNDLES = 0, so only lines without scanned bundles are touched.
            stmtUpdate.setInt(idx++, 0);

            // Same day as the earlier date bounds, so the active-range checks all agree.
            stmtUpdate.setDate(idx++, currentDate);  // currentDate
            stmtUpdate.setDate(idx++, currentDate);

            // ---------------------------------------
            // Execute UPDATE
            // ---------------------------------------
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

    /**
     * Checks whether the lines of the notes linked to one bulk packing note all have the same bundle
     * quantity and standard pack amount setting.
     *
     * @param pnl
     * @throws ServerArchipelException
     */
    @SuppressWarnings("Duplicates")
    public boolean sameBundleQtyOnAllLinkedNotes(PackingNoteLine pnl) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtSelect = null;
        ResultSet rs = null;

        try {

            String sqlSelect = "select PNL.BUNDLEQTY, DEP.STANDARDPACKAMOUNT  " +
                    "from PACKINGNOTELINE PNL, PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP  " +
                    "where PN.DISTRIBUTIONPOINT_ID=DIP.DISTRIBUTIONPOINT_ID AND DIP.DEPARTMENT_ID=DEP.DEPARTMENT_ID  " +
                    "and PNL.PRODUCT_ID = ?  " +
                    "and PNL.SIZEDEFINITION_ID = ? and PNL.FINISHINGMETHOD_ID = ? and " +
                    "PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.BULKPACKINGNOTE_ID = ? and " +
                    "PN.ORIGIN <> ? and PN.STATUS_ID <> ? " +
                    "";

            stmtSelect = con.prepareStatement(sqlSelect);

            // SELECT
            int idx = 1;
            stmtSelect.setLong(idx++, pnl.getProduct().getID());
            stmtSelect.setLong(idx++, pnl.getSizeDefinition().getID());
            stmtSelect.setLong(idx++, pnl.getFinishingMethod().getID());
            // Binds against PN.BULKPACKINGNOTE_ID, so the given note's own id is treated as the
            // bulk note id.
            stmtSelect.setLong(idx++, pnl.getPackingNote().getID());
            // Excludes notes with origin 16 and notes in PN status "40".
            stmtSelect.setInt(idx++, 16);
            stmtSelect.setLong(idx++, deliveryService.getStatus("PN", "40").getID());


            // ---------------------------------------
            // Execute SELECT
            // ---------------------------------------
            rs = stmtSelect.executeQuery();
            // The first row sets the reference bundle quantity and standard-pack flag. Every later
            // row with a bundle quantity above 1 must match both. Rows with quantity 0 or 1 are
            // skipped and never reset the reference. For example, 10, 1, 10 gives true, and 10, 12
            // gives false. With no rows the method returns true. It also returns true after an
            // exception has been handled.
            boolean firstPNL = true;
            boolean standardPackAmount = true;
            int prevBundle = 0;

            while (rs.next()) {
                if (firstPNL) {
                    firstPNL = false;
                    // A bundle quantity of 0 or 1 on the first row leaves prevBundle at 0. That
                    // row's standard-pack flag is still taken as the reference.
                    if (rs.getInt(1) > 1) {
                        prevBundle = rs.getInt(1);
                    }
                    //check on first define standard pack amount
                    standardPackAmount = "Y".equals(rs.getString(2));
                }
                if (rs.getInt(1) > 1) {
                    if (prevBundle != rs.getInt(1) || standardPackAmount != "Y".equals(rs.getString(2))) { //mandatory  compatibility standard status
                        return false;
                    }
                }
                if (rs.getInt(1) > 1) {
                    prevBundle = rs.getInt(1);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            try {

                DbUtils.close(rs);
                if (stmtSelect != null) {
                    stmtSelect.close();
                }

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return true;
    }

    private boolean hasCustomerPackingNote() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE);
    }

    /**
     * Method to get list of lines for reduce quantity factors linen.
     *
     * @param productID
     * @param sizeID
     * @param packingNotesIDs
     * @throws ServerArchipelException
     */
    public List<PackingNoteLine> getLinesForLinenReduction(long productID, long sizeID,
                                                           List<Long> packingNotesIDs) throws ServerArchipelException {
        // An empty or null id list returns an empty list before any SQL is built, which avoids an
        // empty IN condition.
        if (ABSCollectionsUtils.isEmpty(packingNotesIDs)) {
            return Collections.emptyList();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PackingNoteLine> lines = null;
        // Locks the selected packing note rows with FOR UPDATE for the rest of the current
        // transaction.
        String sqlStatement = "select PNL.PACKINGNOTELINE_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, " +
                "       PNL.TOBEDELIVEREDAMOUNT, PNL.DELIVEREDAMOUNT, PNL.ACTUALDELIVERY, PNL.DELIVEREDCOGQTY, PNL.BUNDLEQTY, " +
                "       PNL.PACKINGNOTE_ID, PN.NOTENUMBER, PN.REDUCEFACTOR, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, " +
                "\t\t\t\tDP.DISTRIBUTIONPOINTNUMBER, DEP.DEPARTMENTNUMBER, DEP.STANDARDPACKAMOUNT, C.CUSTOMERNUMBER, " +
                "C.AUTOLOADPACKING   " +
                "from PACKINGNOTELINE PNL, " +
                "        PACKINGNOTE PN,  " +
                "\t\t\t\tCUSTOMER C, " +
                "       DEPARTMENT DEP, " +
                "       DISTRIBUTIONPOINT DP " +
                " where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
                "   and PNL.PRODUCT_ID = ? " +
                "   and PNL.SIZEDEFINITION_ID = ? " +
                "   and " + prepareConditionsForSqlInSplitted("PNL.PACKINGNOTE_ID", packingNotesIDs.size()) +
                "   and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                "   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                "   and DEP.CUSTOMER_ID = C.CUSTOMER_ID " +
                " for update of PN.NOTENUMBER";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            for (Long id : packingNotesIDs) {
                stmt.setLong(index++, id);
            }
            rs = stmt.executeQuery();
            // The list is created only after the query runs, so a handled SQLException leaves null
            // as the return value.
            lines = new ArrayList<>();
            while (rs.next()) {
                index = 1;
                PackingNoteLine line = new PackingNoteLine(rs.getLong(index++));
                line.setProduct(new Product(rs.getLong(index++)));
                line.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                line.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                line.setToBeDeliveredAmount(rs.getInt(index++));
                line.setDeliveredAmount(rs.getInt(index++));
                line.setActualDelivery(rs.getInt(index++));
                line.setDeliveredCogQty(rs.getInt(index++));
                line.setBundleQty(rs.getInt(index++));
                line.setPackingNote(new PackingNote(rs.getLong(index++)));
                line.getPackingNote().setNoteNumber(rs.getLong(index++));
                line.getPackingNote().setReduceFactor(rs.getInt(index++));
                line.getPackingNote().setDeliveryDate(rs.getDate(index++));
                line.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                line.getPackingNote().getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
                // Department and customer are built without ids; only their numbers and flags are
                // filled from this row.
                line.getPackingNote().getDistributionPoint().setDepartment(new Department());
                line.getPackingNote().getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
                line.getPackingNote().getDistributionPoint().getDepartment()
                        .setStandardPackAmount("Y".equals(rs.getString(index++)));
                line.getPackingNote().getDistributionPoint().getDepartment().setCustomer(new Customer());
                line.getPackingNote().getDistributionPoint().getDepartment().getCustomer()
                        .setNumber(rs.getLong(index++));
                line.getPackingNote().getDistributionPoint().getDepartment().getCustomer()
                        .setAutoLoadPacking("Y".equals(rs.getString(index)));
                lines.add(line);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lines;
    }

    /**
     * Method to update pnl (reduce line) .
     *
     * @param pnl
     * @throws ServerArchipelException
     */
    @SuppressWarnings("Duplicates")
    public void updatePNLForLinenSmoothener(PackingNoteLine pnl) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;

        try {

            // Reduces a line. DELIVEREDAMOUNT and ACTUALDELIVERY are set to the new
            // to-be-delivered amount only when they are already non-zero, so lines not yet
            // delivered stay at 0. DELIVEREDCOGQTY drops by the reduce quantity but never below 0.
            // For example, 5 - 3 gives 2, and 2 - 3 gives 0.
            String sqlUpdate = "update PACKINGNOTELINE " +
                    "\t\t set REDUCEQUANTITY = ?, " +
                    "\t\t \t\t TOBEDELIVEREDAMOUNT = ?, " +
                    "\t\t \t\t DELIVEREDAMOUNT = (case " +
                    "                               when DELIVEREDAMOUNT <> 0 then " +
                    "                                ? " +
                    "                               else " +
                    "                                0 " +
                    "                             end), " +
                    "\t\t \t\t ACTUALDELIVERY = (case " +
                    "                               when ACTUALDELIVERY <> 0 then " +
                    "                                ? " +
                    "                               else " +
                    "                                0 " +
                    "                             end), " +
                    "\t\t \t\t DELIVEREDCOGQTY = (case " +
                    "                               when DELIVEREDCOGQTY <> 0 and DELIVEREDCOGQTY - ? > 0 then " +
                    "                                DELIVEREDCOGQTY - ? " +
                    "                               else " +
                    "                                0 " +
                    "                             end), " +
                    "\t\t\t\t SYSTEMUSER_ID = ?, " +
                    "\t\t\t\t TIMESTAMP = ? " +
                    "  where PACKINGNOTELINE_ID = ? ";

            stmtUpdate = con.prepareStatement(sqlUpdate);

            int idx = 1;
            // Binding order: reduce quantity, the to-be-delivered amount three times, the reduce
            // quantity twice for the COG clamp, then user, timestamp and line id.
            stmtUpdate.setInt(idx++, pnl.getReduceQuantity());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getReduceQuantity());
            stmtUpdate.setInt(idx++, pnl.getReduceQuantity());
            stmtUpdate.setLong(idx++, this.getSysUserID());
            stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmtUpdate.setLong(idx++, pnl.getID());

            // ---------------------------------------
            // Execute UPDATE
            // ---------------------------------------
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

	/**
	 * Rewrites each line of the bulk packing note with totals summed from its sub packing notes,
	 * matched on product, size definition and finishing method.
	 */
	public void updateBulkPNLForLinenSmoothener(long bulkPNID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		// sums the quantities of the sub packing notes into the bulk packing note lines
		final String sqlUpdate =

"update PACKINGNOTELINE PNL\n" +
"   set PNL.REDUCEQUANTITY      = (select sum(L.REDUCEQUANTITY)\n" +
"                                    from PACKINGNOTELINE L, PACKINGNOTE P\n" +
"                                   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID\n" +
"                                     and P.BULKPACKINGNOTE_ID = ?\n" +
"                                     and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID\n" + // consider only sub-pns not the bpn itself
"                                     and L.PRODUCT_ID = PNL.PRODUCT_ID\n" +
"                                     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
"									and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID),\n" +
"       PNL.TOBEDELIVEREDAMOUNT = (select sum(L.TOBEDELIVEREDAMOUNT)\n" +
"                                    from PACKINGNOTELINE L, PACKINGNOTE P\n" +
"                                   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID\n" +
"                                     and P.BULKPACKINGNOTE_ID = ?\n" +
"                                     and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID\n" + // consider only sub-pns not the bpn itself
"                                     and L.PRODUCT_ID = PNL.PRODUCT_ID\n" +
"                                     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
"									and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID),\n" +
"       PNL.DELIVEREDAMOUNT = (case\n" +
"                           when PNL.DELIVEREDAMOUNT <> 0 then\n" +
"                            (select sum(L.DELIVEREDAMOUNT)  \n" +
"   		        						from PACKINGNOTELINE L, PACKINGNOTE P  \n" +
"  		        					   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID  \n" +
"  		        					     and P.BULKPACKINGNOTE_ID = ?  \n" +
"    		        					 and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID  \n" + // consider only sub-pns not the bpn itself
"									     and L.PRODUCT_ID = PNL.PRODUCT_ID  \n" +
"									     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
"										 and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\n" +
"                           else\n" +
"                            0\n" +
"                         end),\n" +
"       PNL.ACTUALDELIVERY = (case\n" +
"                           when PNL.ACTUALDELIVERY <> 0 then\n" +
"                            (select sum(L.ACTUALDELIVERY)  \n" +
"   		        						from PACKINGNOTELINE L, PACKINGNOTE P  \n" +
"  		        					   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID  \n" +
"  		        					     and P.BULKPACKINGNOTE_ID = ?  \n" +
"    		        					 and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID  \n" + // consider only sub-pns not the bpn itself
"									     and L.PRODUCT_ID = PNL.PRODUCT_ID  \n" +
"									     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
"										 and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\n" +
"                           else\n" +
"                            0\n" +
"                         end),\n" +
"       PNL.DELIVEREDCOGQTY = (case\n" +
"                           when PNL.DELIVEREDCOGQTY <> 0 then\n" +
"                            (select sum(L.DELIVEREDCOGQTY)  \n" +
"   		        						from PACKINGNOTELINE L, PACKINGNOTE P  \n" +
"  		        					   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID  \n" +
"  		        					     and P.BULKPACKINGNOTE_ID = ?  \n" +
"    		        					 and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID  \n" + // consider only sub-pns not the bpn itself
"									     and L.PRODUCT_ID = PNL.PRODUCT_ID  \n" +
"									     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
"										 and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\n" +
"                           else\n" +
"                            0\n" +
"                         end),\n" +
"       PNL.SYSTEMUSER_ID       = ?,\n" +
"       PNL.TIMESTAMP           = ?\n" +
" where PNL.PACKINGNOTE_ID = ?";
		
		// Binds must follow placeholder order: five bulk IDs for the five subqueries, then user,
		// then timestamp, then the bulk ID for the outer where clause.
		PreparedStatement stmtUpdate = null;
		ResultSet rs = null;
		try {
			stmtUpdate = con.prepareStatement(sqlUpdate);
	// format the values	
			int idx = 1;
			stmtUpdate.setLong(idx++, bulkPNID);
			stmtUpdate.setLong(idx++, bulkPNID);
			stmtUpdate.setLong(idx++, bulkPNID);
			stmtUpdate.setLong(idx++, bulkPNID);
			stmtUpdate.setLong(idx++, bulkPNID);
			stmtUpdate.setLong(idx++, getSysUserID());
			stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// This last bind selects the bulk note's own lines as the rows to update.
			stmtUpdate.setLong(idx++, bulkPNID);
			stmtUpdate.executeUpdate();
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle instead of propagating directly from
			// here.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmtUpdate != null) {
					stmtUpdate.close();
				}
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	/**
	 * Calls the incidental inventory procedure with seven arguments when exporting to a folder,
	 * and eight otherwise. The placeholder count built into the call text must match the number of
	 * binds below.
	 */
	public void sendIncidentalInventory(long fromCustomerNo, long toCustomerNo, long emailReceiverID, int sortOrder, long absLogProcessJobID, boolean exportToFolder)
		throws SQLException {
		Connection conn = null;
		CallableStatement stmt = null;
		conn = Transaction.getConnection();
		try {
			stmt = conn.prepareCall("{call pack_incidentalinventory.send_incidental_inv(?, ?, ?, ?, ?, ?, ?"
			// the last parameter is only passed when not exporting to a folder
					+ (exportToFolder ? ")}" : ", ?)}"));
			int idx = 1;
			stmt.setLong(idx++, fromCustomerNo);
			stmt.setLong(idx++, toCustomerNo);
			stmt.setLong(idx++, emailReceiverID);
			stmt.setInt(idx++, sortOrder);
			stmt.setLong(idx++, absLogProcessJobID);
			// Business unit and user come from the current session, not from the caller.
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			if (!exportToFolder) // not exporting to a folder, pass null for the path
				stmt.setNull(idx++, java.sql.Types.VARCHAR);
			stmt.execute();
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Removes every line of the given packing note, whatever its content. Callers use this to
	 * clear a bulk note before rebuilding it.
	 */
	public void deleteLinesOnBulkPackingNote(PackingNote bulkPackingNote) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sql = "DELETE FROM PACKINGNOTELINE PNL WHERE PNL.PACKINGNOTE_ID = ?";
			stmt = con.prepareStatement(sql);		
			stmt.setLong(1, bulkPackingNote.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}
	
	/**
	 * Sets delivered to ordered only for lines whose product and finishing method are on the
	 * customer's product list, active today (DATEACTIVE <= today < DATEINACTIVE) and not uniquely
	 * coded. The size must match exactly, or the line's size code must be '*'.
	 */
	public void updateDeliveredWithOrderedAllPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sql = "UPDATE PACKINGNOTELINE PNL\n" +
						 "   SET PNL.DELIVEREDAMOUNT = PNL.TOBEDELIVEREDAMOUNT\n" +
						 " WHERE PNL.PACKINGNOTELINE_ID IN\n" +
						 "       (SELECT PNL.PACKINGNOTELINE_ID\n" +
						 "          FROM PACKINGNOTELINE        PNL,\n" +
						 "               PRODUCTLISTPERCUSTOMER PLPC,\n" +
						 "               PACKINGNOTE            PN,\n" +
						 "               DISTRIBUTIONPOINT      DP,\n" +
						 "               DEPARTMENT             D,\n" +
						 "               SIZEDEFINITION         SD\n" +
						 "         WHERE PNL.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
						 "           AND PNL.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
						 "           AND PNL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
						 "           AND PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
						 "           AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
						 "           AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
						 "           AND D.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
						 "           AND (PNL.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID OR\n" +
						 "               SD.CODE = '*')\n" +
						 "           AND PLPC.DATEACTIVE <= ?\n" +
						 "           AND PLPC.DATEINACTIVE > ?\n" +
						 "           AND PLPC.CODEUNIQUELY = 'N'\n" +
						 "           AND PNL.PACKINGNOTE_ID = ?)\n" +
						 "";
			stmt = con.prepareStatement(sql);
			// Both date binds use the same day, so the line must fall inside the product list
			// validity window on that day.
			stmt.setDate(1, Date.valueOf(LocalDate.now()));
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			stmt.setLong(3, packingNote.getID());
			stmt.executeUpdate();			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * VARIATIONAMOUNT is derived from the new quantity minus the stored standard amount. For
	 * example, quantity 12 with standard 10 gives variation 2 and to-be-delivered 12.
	 */
	public void updateOrderedQuantitiesOnPNL(int quantity, long pnlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "UPDATE PACKINGNOTELINE PNL "
					+ "   SET PNL.VARIATIONAMOUNT     = ? - PNL.STANDARDAMOUNT, "
					+ "      PNL.TOBEDELIVEREDAMOUNT = ?, "
					+ "      PNL.TIMESTAMP           = ?, "
					+ "      PNL.SYSTEMUSER_ID       = ? "
					+ " WHERE PNL.PACKINGNOTELINE_ID = ? "
					+ "";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The quantity is bound twice, once for the variation and once for the to-be-delivered
			// amount.
			stmt.setInt(index++, quantity);
			stmt.setInt(index++, quantity);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, pnlID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Loads only the two no-charge pool quantities. With no matching row, the returned line is
	 * empty and its ID is unset.
	 */
	public PackingNoteLine getNoChargeGDDeliveryForPool(long pnlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		PackingNoteLine pnl = new PackingNoteLine();
		try {
			String sqlStatement = " select PNL.PACKINGNOTELINE_ID, PNL.NOCHARGEGDDELIVERYFORPOOL, PNL.NOCHARGEGDDELIVERYFORPOOLCOG \n" + 
								  "   from PACKINGNOTELINE PNL \n" + 
								  "  where PNL.PACKINGNOTELINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnlID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				int index = 1;
				pnl.setID(rs.getLong(index++));
				pnl.setNoChargeGDDeliveryForPool(rs.getInt(index++));
				pnl.setNoChargeGDDeliveryForPoolCOG(rs.getInt(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pnl;
	}
	
	/**
	 * Returns lines in packing order. Ties are broken by product description, then product size
	 * sequence (0 when no PRODUCTSIZE row exists, via the outer join), then size and finishing
	 * descriptions.
	 */
	public ArrayList<PackingNoteLine> getLinesForExchangeCartPacking(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNoteLine> lines = null;
		try {
			String sqlStatement = "select PNL.PACKINGNOTELINE_ID, " +
								  		getCFsDescriptionSubSelect("PNL.PRODUCT_ID", "PRODUCT") + " prodDesc, " +
								  		getCFsDescriptionSubSelect("PNL.SIZEDEFINITION_ID", "SIZEDEFINITION") + " sizeDesc, " +
								  		getCFsDescriptionSubSelect("PNL.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " fmDesc, " +
								  "       PNL.CLEANLOADQTY, " +
								  "       PNL.TOBEDELIVEREDAMOUNT, " +
								  "       PNL.SHORTPICKINGQTY " +
								  "   from PACKINGNOTELINE      PNL " +
								  "   left outer join PRODUCTSIZE PS " +
								  "     on PS.PRODUCT_ID = PNL.PRODUCT_ID " +
								  "    and PS.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID " +
								  " where PNL.PACKINGNOTE_ID = ? " +
								  " order by PNL.PACKINGSEQUENCE, " +
								  "          prodDesc, " +
								  "          NVL(PS.SEQUENCENUMBER, 0), " +
								  "          sizeDesc, " +
								  "          fmDesc" +
								  "";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The three language binds serve the three description subselects, which come before
			// the packing note placeholder in the statement.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, packingNoteID);
			rs = stmt.executeQuery();
			// The list is created only after the query succeeds. If the handler returns without
			// throwing, the caller can receive null rather than an empty list.
			lines = new ArrayList<PackingNoteLine>();
			while(rs.next()) {
				index = 1;
				PackingNoteLine pnl = new PackingNoteLine(rs.getLong(index++));
				pnl.setProduct(new Product());
				pnl.getProduct().setDescription(rs.getString(index++));
				pnl.setSizeDefinition(new SizeDefinition());
				pnl.getSizeDefinition().setDescription(rs.getString(index++));
				pnl.setFinishingMethod(new FinishingMethod());
				pnl.getFinishingMethod().setDescription(rs.getString(index++));
				pnl.setCleanLoadQty(rs.getInt(index++));
				pnl.setToBeDeliveredAmount(rs.getInt(index++));
				pnl.setShortPickingQty(rs.getInt(index++));
				lines.add(pnl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return lines;
	}
	
	/**
	 * Sets the clean load quantity to scanned-in plus counted-in. The "? > 0" condition skips the
	 * update when that total is zero or negative. Returns the line's to-be-delivered amount, or -1
	 * when no line was updated or an error was handled.
	 */
	public long updatePackingNoteLineForExchangeCartCycle(ExchangeCartCycle exchangeCartCycle, long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "UPDATE PACKINGNOTELINE PNL "
					+ "   SET PNL.CLEANLOADQTY = ?, "
					+ "       PNL.TIMESTAMP           = ?, "
					+ "      PNL.SYSTEMUSER_ID       = ? "
					+ " WHERE PNL.PACKINGNOTE_ID = ? AND PNL.PRODUCT_ID = ? AND PNL.SIZEDEFINITION_ID = ? AND PNL.FINISHINGMETHOD_ID = ? AND ? > 0 "
					+ "";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The same total is bound again for the "? > 0" guard, so both expressions must stay
			// identical.
			stmt.setInt(index++, exchangeCartCycle.getCalculatedScannedIn() + exchangeCartCycle.getCountedIn());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, exchangeCartCycle.getProduct().getID());
			stmt.setLong(index++, exchangeCartCycle.getSizeDefinition().getID());
			stmt.setLong(index++, exchangeCartCycle.getFinishingMethod().getID());
			stmt.setInt(index++, exchangeCartCycle.getCalculatedScannedIn() + exchangeCartCycle.getCountedIn());
			int rows = stmt.executeUpdate();
			// Zero rows means no matching line exists or the total was not positive.
			if(rows <= 0) {
				return -1;
			}
			//return the to-be-delivered amount of the updated line
			return getPNLForExchangeCartCycle(exchangeCartCycle, packingNoteID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return -1;
	}
	
	/**
	 * Looks up the same product, size and finishing line on the note. Returns -1 when there is
	 * none.
	 */
	private long getPNLForExchangeCartCycle(ExchangeCartCycle exchangeCartCycle, long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select PNL.TOBEDELIVEREDAMOUNT " + 
								  "  from PACKINGNOTELINE PNL " + 
								  " WHERE PNL.PACKINGNOTE_ID = ? AND PNL.PRODUCT_ID = ? AND PNL.SIZEDEFINITION_ID = ? AND PNL.FINISHINGMETHOD_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, exchangeCartCycle.getProduct().getID());
			stmt.setLong(index++, exchangeCartCycle.getSizeDefinition().getID());
			stmt.setLong(index++, exchangeCartCycle.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Picks one sub packing note line of the given bulk note for a pool item. It prefers the
	 * lowest delivered-to-actual ratio, then the largest actual delivery. Returns 0 when no line
	 * qualifies.
	 */
	public long getLinkedCustomerPackingNoteLineForPoolItem(long customerPackingNoteID, long productID, long sizeDefintionID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long packingNoteLineID = 0;
		final String sqlStatement = "select PNL.PACKINGNOTELINE_ID\n" + 
							  	    "  from PACKINGNOTE PN, PACKINGNOTELINE PNL\n" + 
							  	    " where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" + 
							  	    "   and PN.BULKPACKINGNOTE_ID <> PN.PACKINGNOTE_ID\n" + 
							  	    "   and PN.BULKPACKINGNOTE_ID = ?\n" + 
							  	    "   and PNL.PRODUCT_ID = ?\n" + 
							  	    "   and PNL.SIZEDEFINITION_ID = ?\n" + 
							  	    "   and PNL.FINISHINGMETHOD_ID = ?\n" + 
							  	    "   and PN.STATUS_ID <> ?\n" + 
							  	    " order by PNL.DELIVEREDAMOUNT / PNL.ACTUALDELIVERY ASC, PNL.ACTUALDELIVERY DESC\n";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerPackingNoteID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefintionID);
			stmt.setLong(index++, finishingMethodID);
			// Lines on notes whose status is the one returned for ("PN", "40") are left out.
			stmt.setLong(index++, deliveryService.getStatus("PN", "40").getID());
			rs = stmt.executeQuery();
			if(rs.next()) {
				packingNoteLineID = rs.getLong(1);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteLineID;
	}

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

    /**
     * Links delivered, not yet invoiced packing note lines to the given invoice header. A line
     * qualifies only if all of these hold: it has a row in PACKINGNOTELINEDELIVINV; its product
     * and finishing method match an invoice line product of that header; its size matches too, or
     * the invoice line uses the size star ID; its stop belongs to the header's deliver-to
     * customer; and the invoice line has a positive billed quantity.
     */
    public void updateInvoiceHeaderForDeliveredLines(long invoiceHeaderId, ArrayList<Integer> invoiceLineTypes) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        try {
            // This is a date only, with no time part. changePNLFinishingMethodNotProcessed stamps
            // a full Timestamp into the same column.
            Date currentDate = Date.valueOf(LocalDate.now());
            // Placeholders bind in this order: header ID, user, date, size star ID, header ID
            // again, then one per invoice line type. The bind calls below must follow the same
            // order. The number of type placeholders comes from the list size, so the loop must
            // bind exactly that many.
            String sqlUpdate =
                    "update PACKINGNOTELINE P " +
                            "   set P.INVOICEHEADER_ID = ?, P.SYSTEMUSER_ID = ?, P.TIMESTAMP = ? " +
                            " where P.PACKINGNOTELINE_ID in " +
                            "       (select PNL.PACKINGNOTELINE_ID " +
                            "          from INVOICEHEADER      IH, " +
                            "               INVOICELINEPRODUCT ILP, " +
                            "               INVOICELINE        IL, " +
                            "               PACKINGNOTE        PN, " +
                            "               PACKINGNOTELINE    PNL, " +
                            "               STOP               S, " +
                            "               INVOICELINETYPE    ILT " +
                            "         where IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID " +
                            "           and IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " +
                            "           and IL.INVOICELINE_ID = ILP.INVOICELINE_ID " +
                            "           and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
                            "           and S.STOP_ID = PN.STOP_ID " +
                            "           and PNL.PRODUCT_ID = ILP.PRODUCT_LINK_ID " +
                            "           and (PNL.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID or\r\n" +
                            "               ILP.SIZEDEFINITION_LINK_ID = ?)\r\n" + // the size star ID matches every size
                            "           and PNL.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID " +
                            "           and exists " +
                            "         (select 1 " +
                            "                  from PACKINGNOTELINEDELIVINV PLD " +
                            "                 where PLD.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID) " +
                            "           and PNL.INVOICEHEADER_ID is null " +
                            "           and IH.INVOICEHEADER_ID = ? " +
                            "           and ILT.TYPE in ( " + PersistenceDelegate.getParams(invoiceLineTypes.size()) + " )\n" +
                            "           and IH.DELTOCUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID " +
                            "           and IL.BILLEDQTY > 0) ";

            stmtUpdate = con.prepareStatement(sqlUpdate);
            int idx = 1;
            stmtUpdate.setLong(idx++, invoiceHeaderId);
            stmtUpdate.setLong(idx++, getSysUserID());
            stmtUpdate.setDate(idx++, currentDate);
            // This fills the "or" branch of the size match. An invoice line carrying this ID takes
            // lines of any size for the same product and finishing method.
            stmtUpdate.setLong(idx++, pdSizeDefinition.getSizeStarID()); // all sizes
            stmtUpdate.setLong(idx++, invoiceHeaderId);
            for (int k = 0; k < invoiceLineTypes.size(); k++) {
                stmtUpdate.setInt(idx++, invoiceLineTypes.get(k));
            }
            stmtUpdate.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtUpdate != null) stmtUpdate.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Loads one line with the packing note header fields needed for an inventory adjustment.
     * Returns null when the ID has no row. The objects built from foreign keys hold only their
     * IDs, except the status, which also gets its code.
     */
    public PackingNoteLine getDetailsForInventoryAdjustment(long pnlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNoteLine pnl = null;
        int index = 1;
        try {
            String sqlStatement =
                    "select PN.PACKINGNOTE_ID,\n" +
                            "       PN.STATUS_ID,\n" +
                            "       ST.CODE,\n" +
                            "       PN.DELIVERYDATE,\n" +
                            "       PN.STOP_ID,\n" +
                            "       S.CUSTOMER_LINK_ID,\n" +
                            "       PN.DISTRIBUTIONPOINT_ID,\n" +
                            "       PN.NOTENUMBER,\n" +
                            "       PNL.DELIVEREDAMOUNT,\n" +
                            "       PNL.PRODUCT_ID,\n" +
                            "       PNL.SIZEDEFINITION_ID,\n" +
                            "       PNL.FINISHINGMETHOD_ID\n" +
                            "  from PACKINGNOTELINE PNL, PACKINGNOTE PN, STOP S, STATUS ST\n" +
                            " where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
                            "   and S.STOP_ID = PN.STOP_ID\n" +
                            "   and ST.STATUS_ID = PN.STATUS_ID\n" +
                            "   and PNL.PACKINGNOTELINE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnlID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Reads columns strictly by position, so these calls must keep the order of the
                // select list.
                index = 1;
                pnl = new PackingNoteLine(pnlID);
                pnl.setPackingNote(new PackingNote(rs.getLong(index++)));
                pnl.getPackingNote().setStatus(new Status(rs.getLong(index++)));
                pnl.getPackingNote().getStatus().setCode(rs.getString(index++));
                pnl.getPackingNote().setDeliveryDate(rs.getDate(index++));
                pnl.getPackingNote().setStop(new Stop(rs.getLong(index++)));
                pnl.getPackingNote().getStop().setCustomer(new Customer(rs.getLong(index++)));
                pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                pnl.getPackingNote().setNoteNumber(rs.getLong(index++));
                pnl.setDeliveredAmount(rs.getInt(index++));
                pnl.setProduct(new Product(rs.getLong(index++)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pnl;
    }

    /**
     * Finds the packing note line that a bulk packing entry refers to. Only the first matching row
     * is used, and load fills in the remaining fields. Returns null when nothing matches.
     */
    public PackingNoteLine getPackingNoteLineForCustomerLogoMatScan(long routeControlBulkPackingID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNoteLine packingNoteLine = null;
        int index = 1;
        // The BPAPACKBYSTOP setting decides what the parameter ID refers to. With zero it is a
        // ROUTECONTROLBULKPACKING ID, matched to the customer through the delivery point. Any
        // other value makes it a ROUTECONTROLBULKPACKSTOP ID, matched through the stop's customer.
        int bpaPackByStop = systemSettingsAndModulesMgr.getIntSettingValue("BPAPACKBYSTOP");
        try {
            String sqlStatement = null;
            if (0 == bpaPackByStop) {
                sqlStatement =
                        "select PNL.PACKINGNOTELINE_ID\n" +
                                "  from PACKINGNOTE             PN,\n" +
                                "       PACKINGNOTELINE         PNL,\n" +
                                "       ROUTECONTROLBULKPACKING RCBP,\n" +
                                "       DELIVERYPOINT           DP\n" +
                                " where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
                                "   and RCBP.PRODUCT_LINK_ID = PNL.PRODUCT_ID\n" +
                                "   and RCBP.SIZEDEFINITION_LINK_ID = PNL.SIZEDEFINITION_ID\n" +
                                "   and RCBP.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\n" +
                                "   and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" +
                                "   and DP.CUSTOMER_ID = RCBP.CUSTOMER_LINK_ID\n" +
                                "   and PN.ROUTECONTROL_ID = RCBP.ROUTECONTROL_ID\n" +
                                "   and RCBP.ROUTECONTROLBULKPACKING_ID = ?\n" +
                                "   and PN.STATUS_ID <> ?";
            } else {
                sqlStatement =
                        "select PNL.PACKINGNOTELINE_ID\r\n" +
                                "  from PACKINGNOTE              PN,\r\n" +
                                "       PACKINGNOTELINE          PNL,\r\n" +
                                "       ROUTECONTROLBULKPACKSTOP RCBPS,\r\n" +
                                "       DELIVERYPOINT            DP,\r\n" +
                                "       STOP                     S\r\n" +
                                " where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" +
                                "   and RCBPS.PRODUCT_LINK_ID = PNL.PRODUCT_ID\r\n" +
                                "   and RCBPS.SIZEDEFINITION_LINK_ID = PNL.SIZEDEFINITION_ID\r\n" +
                                "   and RCBPS.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                                "   and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n" +
                                "   and DP.CUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n" +
                                "   and S.STOP_ID = RCBPS.STOP_ID\r\n" +
                                "   and PN.ROUTECONTROL_ID = RCBPS.ROUTECONTROL_ID\r\n" +
                                "   and RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?\r\n" +
                                "   and PN.STATUS_ID <> ?";

            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, routeControlBulkPackingID);
            // Packing notes in status "40" are excluded. The same status is excluded in
            // getPackingNoteLineForBPAStop.
            stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
            rs = stmt.executeQuery();
            if (rs.next()) {
                packingNoteLine = new PackingNoteLine(rs.getLong(1));
                load(packingNoteLine);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteLine;
    }

    /**
     * Reads the line selected by getPackingNoteLineForCustomerOneTimeProductSQL for a
     * ROUTECONTROLBULKPACKSTOP ID. It also fills the delivery point, customer and customer type.
     * Returns null when no line matches.
     */
    public PackingNoteLine getPackingNoteLineForBPAStop(long routeControlBulkPackingID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNoteLine packingNoteLine = null;
        int index = 1;
        try {
            String sqlStatement = getPackingNoteLineForCustomerOneTimeProductSQL();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, routeControlBulkPackingID);
            stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Column positions follow the select list of
                // getPackingNoteLineForCustomerOneTimeProductSQL. Changing that query's columns
                // means changing these reads.
                index = 1;
                packingNoteLine = new PackingNoteLine(rs.getLong(index++));
                packingNoteLine.setProduct(new Product(rs.getLong(index++)));
                packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                packingNoteLine.setToBeDeliveredAmount(rs.getInt(index++));
                packingNoteLine.setDeliveredAmount(rs.getInt(index++));
                packingNoteLine.setPackingNote(new PackingNote(rs.getLong(index++)));
                long id = rs.getLong(index++);
                // SALESNOTE_ID may be null. wasNull must be checked right after this getLong,
                // because getLong returns 0 for null, so the sales note is left unset instead of
                // being given ID 0.
                if (!rs.wasNull())
                    packingNoteLine.getPackingNote().setSalesNote(new WorkOrder(id));
                packingNoteLine.getPackingNote().setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                packingNoteLine.getPackingNote().getDeliveryPoint().setCustomer(new Customer(rs.getLong(index++)));
                // This is the last column, so index is not advanced.
                packingNoteLine.getPackingNote().getDeliveryPoint().getCustomer().setCustomerType(rs.getInt(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteLine;
    }

    /**
     * Takes two parameters, the ROUTECONTROLBULKPACKSTOP ID and the status to exclude. The join
     * also requires the stop row to point at this exact packing note line, not just at one with
     * the same product, size and finishing method.
     */
    public String getPackingNoteLineForCustomerOneTimeProductSQL() throws ServerArchipelException {
        return "select PNL.PACKINGNOTELINE_ID,\r\n" +
                "       PNL.PRODUCT_ID,\r\n" +
                "       PNL.SIZEDEFINITION_ID,\r\n" +
                "       PNL.FINISHINGMETHOD_ID,\r\n" +
                "       PNL.TOBEDELIVEREDAMOUNT,\r\n" +
                "       PNL.DELIVEREDAMOUNT,\r\n" +
                "       PN.PACKINGNOTE_ID,\r\n" +
                "       PN.SALESNOTE_ID,\r\n" +
                "       DP.DELIVERYPOINT_ID,\r\n" +
                "       C.CUSTOMER_ID,\r\n" +
                "       C.CUSTOMERTYPE\r\n" +
                "  from PACKINGNOTELINE PNL\r\n" +
                "  join PACKINGNOTE PN\r\n" +
                "    on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
                "  join ROUTECONTROLBULKPACKSTOP RCBPS\r\n" +
                "    on (PNL.PRODUCT_ID = RCBPS.PRODUCT_LINK_ID and\r\n" +
                "       PNL.SIZEDEFINITION_ID = RCBPS.SIZEDEFINITION_LINK_ID and\r\n" +
                "       PNL.FINISHINGMETHOD_ID = RCBPS.FINISHINGMETHOD_ID and\r\n" +
                "       RCBPS.STOP_ID = PN.STOP_ID and\r\n" +
                "       RCBPS.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID)\r\n" +
                "  join DELIVERYPOINT DP\r\n" +
                "    on DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID\r\n" +
                "  join CUSTOMER C\r\n" +
                "    on C.CUSTOMER_ID = DP.CUSTOMER_ID\r\n" +
                " where RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?\r\n" +
                "   and PN.STATUS_ID <> ?";
    }

    /**
     * Returns false when the line does not exist, and also after a handled exception.
     */
    private boolean isBinPackingNoteLine(long packingnotelineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select b.origin from packingnoteline a, packingnote b where a.packingnote_id = b.packingnote_id " +
                            "and a.packingnoteline_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnotelineID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            // origin 7 marks packing notes created by bin packing
            return (rs.getInt(1) == 7);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Returns the stored product, size, finishing method and delivered amount only when at least
     * one of the three IDs differs from those in pnlBin. If all three are equal, or the line does
     * not exist, it returns null. For example, a bin line held as product 12 size 3, stored as
     * product 12 size 4, yields a line with size 4.
     */
    private PackingNoteLine getOriginalBinPNLDefinition(PackingNoteLine pnlBin) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNoteLine retPnl = null;
        long productID = pnlBin.getProduct().getID();
        long sizeID = pnlBin.getSizeDefinition().getID();
        long finishingMethodID = pnlBin.getFinishingMethod().getID();
        try {
            String sqlStatement =
                    "SELECT pnl.product_id, \n" +
                            "       pnl.sizedefinition_id, \n" +
                            "       pnl.finishingmethod_id, \n" +
                            "       pnl.deliveredamount \n" +
                            "  FROM packingnoteline pnl \n" +
                            " WHERE pnl.packingnoteline_id = ? \n" +
                            "   AND (pnl.product_id <> ? OR pnl.sizedefinition_id <> ? OR pnl.finishingmethod_id <> ?)";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, pnlBin.getID());
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingMethodID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                retPnl = new PackingNoteLine(pnlBin.getID());
                idx = 1;
                retPnl.setProduct(new Product(rs.getLong(idx++)));
                retPnl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                retPnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                retPnl.setDeliveredAmount(rs.getInt(idx++));
                retPnl.setPackingNote(pnlBin.getPackingNote()); // copy also packing note reference
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return retPnl;
    }

    /**
     * Moves the finishing method of lines that are not yet invoiced at a distribution point. Only
     * notes in status "10", "20" or "60" take part. Returns [updated, not updated], or null if an
     * exception was handled.
     */
    public List<Integer> changePNLFinishingMethodNotProcessed(long distributionPointID,
                                                              long productID, long sizeID, long sourceFinMethID, long destinationFinMethID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        int countUpdated = 0;
        int countNotUpdated = 0;
        ResultSet rs = null;
        List<Integer> result = null;
        // This filter is shared by the update and the count. A sizeID of zero or less drops the
        // size condition, which removes one placeholder. Both bind sequences below therefore skip
        // sizeID under the same test.
        String sqlSelectStatement =
                " from PACKINGNOTE PN, PACKINGNOTELINE PNL1\n" +
                        "     where PN.PACKINGNOTE_ID = PNL1.PACKINGNOTE_ID\n" +
                        "       and PN.DISTRIBUTIONPOINT_ID = ?\n" +
                        "       and PN.STATUS_ID in (?, ? , ?)\n" +
                        "       and PNL1.INVOICEHEADER_ID is null\n" +
                        "       and PNL1.PRODUCT_ID = ?\n" +
                        (sizeID > 0 ? "           and PNL1.SIZEDEFINITION_ID = ?\n" : "") +
                        "       and PNL1.FINISHINGMETHOD_ID = ?";

        // The not-exists clause skips a line when its packing note already has a line with the
        // same product and size in the destination method. This keeps the two from becoming
        // duplicates.
        String sqlStatement =
                "update PACKINGNOTELINE PNL\n" +
                        "   set PNL.FINISHINGMETHOD_ID = ?, PNL.SYSTEMUSER_ID = ?, PNL.TIMESTAMP = ?\n" +
                        " where PNL.PACKINGNOTELINE_ID in\n" +
                        "       (select PNL1.PACKINGNOTELINE_ID\n" +
                        sqlSelectStatement + ")\n" +
                        "   and not exists\n" +
                        " (select 1 from PACKINGNOTELINE PNL2\n" +
                        "         where PNL2.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
                        "           and PNL2.PRODUCT_ID = PNL.PRODUCT_ID\n" +
                        "           and PNL2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
                        "           and PNL2.FINISHINGMETHOD_ID = ?)\n";
        try {
            stmt = conn.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, destinationFinMethID);
            stmt.setLong(i++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(i++, distributionPointID);
            stmt.setLong(i++, deliveryService.getStatus("PN", "10").getID());
            stmt.setLong(i++, deliveryService.getStatus("PN", "20").getID());
            stmt.setLong(i++, deliveryService.getStatus("PN", "60").getID());
            stmt.setLong(i++, productID);
            if (sizeID > 0) {
                stmt.setLong(i++, sizeID);
            }
            stmt.setLong(i++, sourceFinMethID);
            stmt.setLong(i++, destinationFinMethID);
            countUpdated = stmt.executeUpdate();
            // The first statement is closed here because the variable is reused. The finally block
            // closes only the last statement assigned.
            stmt.close();
            // Runs after the update, so any line still in the source method is one the update
            // skipped. For example, 5 matching lines with 2 blocked by duplicates gives [3, 2].
            stmt = conn.prepareStatement("select count(1)\n" + sqlSelectStatement);
            i = 1;
            stmt.setLong(i++, distributionPointID);
            stmt.setLong(i++, deliveryService.getStatus("PN", "10").getID());
            stmt.setLong(i++, deliveryService.getStatus("PN", "20").getID());
            stmt.setLong(i++, deliveryService.getStatus("PN", "60").getID());
            stmt.setLong(i++, productID);
            if (sizeID > 0) {
                stmt.setLong(i++, sizeID);
            }
            stmt.setLong(i++, sourceFinMethID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                countNotUpdated = rs.getInt(1);
            }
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

    /**
     * Sums delivered amount times the product's theoretical weight over all lines of the note. For
     * example, 10 × 0.5 + 4 × 1.25 = 10.0. An aggregate without group by always returns one row.
     * With no lines the sum is SQL null, which getDouble returns as 0.
     */
    public double getPackingNoteTotalWeight(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select sum(PN.DELIVEREDAMOUNT * P.THEORETICALWEIGHT)\n" +
                            " from PACKINGNOTELINE PN, PRODUCT P\n" +
                            " where PN.PRODUCT_ID = P.PRODUCT_ID\n" +
                            " and PN.PACKINGNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, packingNoteID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getDouble(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Reads one row in exactly the column order of the LOAD select list, so adding, removing or
     * moving a column there means changing this method in step. It returns the index of the last
     * column it read without advancing past it, and callers step forward from there to reach any
     * extra columns appended to LOAD.
     */
    private int mapRSToPackingNoteLine(PackingNoteLine packingNoteLine, ResultSet rs)
            throws SQLException {
        long id;

        int idx = 1;
        packingNoteLine.setID(rs.getLong(idx++));
        packingNoteLine.setPackingSequence(rs.getInt(idx++));
        packingNoteLine.setStandardAmount(rs.getInt(idx++));
        packingNoteLine.setVariationAmount(rs.getInt(idx++));
        packingNoteLine.setDeliveredAmount(rs.getInt(idx++));

        // getDouble returns 0 for a SQL NULL, so wasNull is the only way to tell a missing price
        // from a price of zero. A missing price is kept as null rather than 0.
        double price = rs.getDouble(idx++);
        if (!rs.wasNull()) {
            packingNoteLine.setPrice(price);
        } else {
            packingNoteLine.setPrice(null);
        }

        packingNoteLine.setDiscount(rs.getByte(idx++));
        packingNoteLine.setPackingNote(new PackingNote(rs.getLong(idx++)));
        packingNoteLine.setProduct(new Product(rs.getLong(idx++)));
        packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        packingNoteLine.setLocation(rs.getString(idx++));
        packingNoteLine.setRemarkForPackingInstructions(rs.getString(idx++));
        packingNoteLine.setSystemUserID(rs.getLong(idx++));
        packingNoteLine.setTimestamp(rs.getTimestamp(idx++));
        packingNoteLine.setToBeDeliveredAmount(rs.getInt(idx++));
        packingNoteLine.setReplacementQty(rs.getInt(idx++));
        packingNoteLine.setAutoReplacementQty(rs.getInt(idx++));
        packingNoteLine.setUpdateRentQty(rs.getInt(idx++));

        // A NULL reference comes back from getLong as 0, so wasNull decides between no adjustment
        // reason and a ReasonCode.
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            packingNoteLine.setAdjustmentReason(null);
        } else {
            ReasonCode adjustmentReason = new ReasonCode(id);
            packingNoteLine.setAdjustmentReason(adjustmentReason);
        }

        packingNoteLine.setOrigin(rs.getInt(idx++));
        packingNoteLine.setPutUpType(rs.getInt(idx++));

        // Same NULL handling as the adjustment reason: a NULL column gives no reason object, not a
        // ReasonCode with ID 0.
        long id23 = rs.getLong(idx++);
        if (rs.wasNull()) {
            packingNoteLine.setFreeOfChargeReason(null);
        } else {
            ReasonCode freeOfChargeCauseName = new ReasonCode(id23);
            packingNoteLine.setFreeOfChargeReason(freeOfChargeCauseName);
        }

        packingNoteLine.setNoChargeFirstIssue(rs.getInt(idx++));
        packingNoteLine.setNoChargeActiveSeason(rs.getInt(idx++));
        packingNoteLine.setDeliveredCogQty(rs.getInt(idx++));
        packingNoteLine.setAmount(rs.getDouble(idx++));
        packingNoteLine.setTaxGroupCode(rs.getString(idx++));
        packingNoteLine.setBundleQty(rs.getInt(idx++));
        packingNoteLine.setNoChargeFirstIssueCog(rs.getInt(idx++));
        packingNoteLine.setScannedBundles(rs.getLong(idx++));

        // The cost-of-goods price follows the same rule as the price: NULL stays null and is not
        // turned into 0.
        double priceCOG = rs.getDouble(idx++);
        if (!rs.wasNull()) {
            packingNoteLine.setPriceCOG(priceCOG);
        } else {
            packingNoteLine.setPriceCOG(null);
        }

        packingNoteLine.setCustomCode(rs.getString(idx++));
        packingNoteLine.setCustomDesc(rs.getString(idx++));

        // A NULL invoice header means the line is not yet linked to an invoice. It is stored as
        // null, not as a header with ID 0.
        long ihID = rs.getLong(idx++);
        packingNoteLine.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(ihID));
        packingNoteLine.setNoDeliveryAmount(rs.getInt(idx++));
        packingNoteLine.setNoChargePrevRejected(rs.getInt(idx++));
        packingNoteLine.setNoChargePrevShortage(rs.getInt(idx++));
        packingNoteLine.setDeliveredAmountNoPickup(rs.getInt(idx++));
        packingNoteLine.setCreationTimestamp(rs.getTimestamp(idx++));
        packingNoteLine.setCreationSystemUserId(rs.getLong(idx++));
        packingNoteLine.setStockCountQty(rs.getInt(idx++));
        packingNoteLine.setNormStockLevel(rs.getInt(idx++));
        packingNoteLine.setPrevDeliveredQty(rs.getInt(idx++));
        packingNoteLine.setPrevStandardQty(rs.getInt(idx++));
        packingNoteLine.setDeliveredExclExcessQty(rs.getInt(idx++));
        packingNoteLine.setHeavySoilQty(rs.getInt(idx++));
        packingNoteLine.setQtySold(rs.getInt(idx++));
        packingNoteLine.setReplacementLossQty(rs.getInt(idx++));
        packingNoteLine.setAssembledQuantity(rs.getInt(idx++));
        packingNoteLine.setQtyFreeCleanChange(rs.getInt(idx++));
        packingNoteLine.setChargeReturnFromCirc(rs.getInt(idx++));
        packingNoteLine.setActualDelivery(rs.getInt(idx++));
        packingNoteLine.setReduceQuantity(rs.getInt(idx++));
        packingNoteLine.setScannedQty(rs.getInt(idx++));
        packingNoteLine.setChargeReturnFromCircCOG(rs.getInt(idx++));
        packingNoteLine.setNoDeliveryAmountCOG(rs.getInt(idx++));

        // NULL and 0 both end up as 0 here, so the pool quantity can never be read back as
        // missing.
        int noChargeGDForPool = rs.getInt(idx++);
        if (!rs.wasNull()) {
            packingNoteLine.setNoChargeGDDeliveryForPool(noChargeGDForPool);
        } else {
            packingNoteLine.setNoChargeGDDeliveryForPool(0);
        }

        int noChargeGDForPoolCOG = rs.getInt(idx++);
        if (!rs.wasNull()) {
            packingNoteLine.setNoChargeGDDeliveryForPoolCOG(noChargeGDForPoolCOG);
        } else {
            packingNoteLine.setNoChargeGDDeliveryForPoolCOG(0);
        }

        // A NULL correction reason gives null, the same as the other reason codes.
        long idRC = rs.getLong(idx++);
        packingNoteLine.setCorrectionReasonCode(rs.wasNull() ? null : new ReasonCode(idRC));
        packingNoteLine.setCleanLoadQty(rs.getInt(idx++));
        packingNoteLine.setShortPickingQty(rs.getInt(idx++));
        // This last column is read without advancing idx, so the value returned to the caller is
        // the index of this column.
        packingNoteLine.setDtoRQA(new DTONumber(-1l, rs.getLong(idx)));
        return idx;
    }

    /**
     * Loads every line of one packing note and fills in its ProductListPerCustomer uniqueness
     * flag. Each line also goes through loadDetails. If a SQLException occurs, the lines collected
     * so far are returned after the exception is handled.
     */
    public List<PackingNoteLine> loadALLForMultireadShipment(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isAllowDelvarWithoutRQA = true;
        List<PackingNoteLine> pnlList = new ArrayList<>();

        // If the setting cannot be read, the method logs the error and treats it as true. In that
        // case the RQA sum column below becomes the literal 0, not the subquery.
        try {
            isAllowDelvarWithoutRQA = systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWDELVARWITHOUTRQA");
        } catch (Exception ex) {
            isAllowDelvarWithoutRQA = true;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // This adds one extra column after the LOAD columns. When the setting is off, it holds the
        // total RQA quantity for the line's distribution point, product, size and finishing
        // method. Only adjustments dated on or before the packing note's delivery date are
        // counted, and with no matching adjustments nvl gives 0.
        String sumRQASelect = ", "
                + ((!isAllowDelvarWithoutRQA)
                ? " (select nvl(sum(RQA.QUANTITY), 0)\n"
                        + "          from RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLDP, PACKINGNOTE PNRQA\n"
                        + "         where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                        + "           and PLDP.DISTRIBUTIONPOINT_ID = PNRQA.DISTRIBUTIONPOINT_ID\n"
                        + "           and PLDP.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID\n"
                        + "           and PLDP.SIZEDEFINITION_ID = PACKINGNOTELINE.SIZEDEFINITION_ID\n"
                        + "           and PLDP.FINISHINGMETHOD_ID = PACKINGNOTELINE.FINISHINGMETHOD_ID\n"
                        + "           and RQA.ADJUSTMENTDATE <= PNRQA.DELIVERYDATE\n"
                        + "           and PACKINGNOTELINE.PACKINGNOTE_ID=PNRQA.PACKINGNOTE_ID\n"
                        + "           )"
                : "0");

        // Picks the customer's product-list entry for the line's product and finishing method. The
        // size must match exactly or be the size row coded '*'. The entry must also be active on
        // the current database date. ROWNUM < 2 keeps at most one row, so when several entries
        // match, one is taken without any defined order.
        String plpcCodeUIniquely = ", (select PLPC.CODEUNIQUELY\n" + "  from PRODUCTLISTPERCUSTOMER PLPC,\n" + "       DEPARTMENT             DT,\n" + "       DISTRIBUTIONPOINT      DP,\n" + "       PACKINGNOTE            PN\n" + " where DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n" + "   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" + "   and DT.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" + "   and PLPC.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID\n"
                + " \tand ((case \n"
                + "                 when PLPC.SIZEDEFINITION_ID = PACKINGNOTELINE.SIZEDEFINITION_ID then 1 \n"
                + "                 when PLPC.SIZEDEFINITION_ID = \n"
                + "                      (select SZ.SIZEDEFINITION_ID \n"
                + "                         from SIZEDEFINITION SZ \n"
                + "                        where SZ.CODE = '*') then 1 \n"
                + "                 else 0 \n"
                + "        end) > 0) \n"
                + "   and PLPC.FINISHINGMETHOD_ID = PACKINGNOTELINE.FINISHINGMETHOD_ID\n"
                + "   and PACKINGNOTELINE.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"
                + "   and PLPC.DATEACTIVE <= sysdate\n" + "   and PLPC.DATEINACTIVE > = sysdate\n" + "   and ROWNUM < 2) PLPCUNIQUELY\n";

        try {
            stmt =
                    con.prepareStatement(
                            LOAD + sumRQASelect + plpcCodeUIniquely + " from PACKINGNOTELINE where PACKINGNOTE_ID = ?");
            int idx = 1;
            stmt.setLong(idx, packingNoteID);
            rs = stmt.executeQuery();

            // The column order after mapping is the LOAD columns, then the RQA sum, then
            // PLPCUNIQUELY. The two reads below rely on that order.
            while (rs.next()) {
                PackingNoteLine pnl = new PackingNoteLine();
                idx = mapRSToPackingNoteLine(pnl, rs);
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                // skip the RQA sum column
                idx++;
                // Only the exact value "Y" counts as unique. NULL, when no list entry matched, or
                // any other value gives false.
                plpc.setCodeUniquely("Y".equals(rs.getString(idx)));
                pnl.setProductListPerCustomer(plpc);

                loadDetails(pnl);
                pnlList.add(pnl);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return pnlList;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return pnlList;
    }

    /**
     * Returns the ID of a line on the note with this note number that has the given product, size
     * and finishing method. It returns 0 when no line matches or when an exception occurs. If
     * several lines match, the first row returned is used.
     */
    public long getPackingNoteLineForNumber(long packingnoteNumber, long productID, long sizeID, long finishingID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select PNL.PACKINGNOTELINE_ID \r\n"
                            + "  from PACKINGNOTE PN, PACKINGNOTELINE PNL \r\n"
                            + " where PN.NOTENUMBER = ? \r\n"
                            + "   and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID \r\n"
                            + "   and PNL.PRODUCT_ID = ? \r\n"
                            + "   and PNL.SIZEDEFINITION_ID = ? \r\n"
                            + "   and PNL.FINISHINGMETHOD_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteNumber);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0L;
            }

            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0L;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // Validates that the packing note line belongs to the same business units as the packing note.
    private boolean validateObjectPackingNoteLine(
            PackingNoteLine pnl,
            PackingNote pn,
            boolean hasInternalCalcAndOverallUniqueID,
            boolean isCorrectionTicket) {

        boolean valid;
        BusinessUnit processBusinessUnit = null;
        BusinessUnit invoiceBusinessUnit = null;
        BusinessUnit internalProcessBusinessUnit = null;
        Product product = pnl.getProduct();

        valid = false;

        // The business unit lookups run only when both the customer ID and the product ID are
        // positive. Otherwise all three units stay null, and the checks below fail unless the
        // correction-ticket shortcut applies.
        if (pn.getCustomer().getID() > 0 && product.getID() > 0) {
            try {
                processBusinessUnit = pdProduct.getProcessingBUByProductGroup(product.getID(), pn.getCustomer().getID(), -1, false);
                if (hasInternalCalcAndOverallUniqueID) {

                    invoiceBusinessUnit = pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(),
                            product.getID(), true, true);

                    // The internal processing unit is looked up only when a positive processing
                    // unit was found. Otherwise it stays null, and only the processing and invoice
                    // units are compared.
                    if (processBusinessUnit.getID() > 0) {
                        internalProcessBusinessUnit =
                                pdProduct.getInternalProcessingBusinessUnitForProduct(processBusinessUnit.getID(), pn.getCustomer().getID(), product.getID());
                    }
                } else {
                    invoiceBusinessUnit = pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(),
                            product.getID(), false, true);
                }
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }

        try {
            // The note is reloaded from the database unless it is a correction ticket that has no
            // ID yet. A load failure is only logged, and validation goes on with whatever the
            // object already holds.
            if (pn.getID() > 0 || !isCorrectionTicket) {
                pdPackingNote.load(pn);
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        PackingNote packingNote = pn; 
        // A correction ticket whose note has no processing business unit is accepted without
        // comparing any units.
        if (packingNote.getProcessBU() == null && isCorrectionTicket) {
            valid = true;
        } else if (!packingNote.isEmptyPackingNote()) {
            valid =
                    validateBusinessUnitsForNotEmptyPn(
                            hasInternalCalcAndOverallUniqueID,
                            processBusinessUnit,
                            invoiceBusinessUnit,
                            internalProcessBusinessUnit,
                            packingNote);

        } else {
            valid =
                    validateBusinessUnitsForEmptyPn(
                            hasInternalCalcAndOverallUniqueID, processBusinessUnit, internalProcessBusinessUnit, packingNote);
        }
        return valid;
    }

    private boolean validateBusinessUnitsForEmptyPn(
            boolean hasInternalCalcAndOverallUniqueID,
            BusinessUnit processBusinessUnit,
            BusinessUnit internalProcessBusinessUnit,
            PackingNote packingNote) {

        // For an empty note only the processing units have to match, and the invoice unit is not
        // checked. The internal unit is compared only when the note has one set.
        if (processBusinessUnit != null && processBusinessUnit.getID() > 0) {
            if (hasInternalCalcAndOverallUniqueID
                    && internalProcessBusinessUnit != null
                    && internalProcessBusinessUnit.getID() > 0) {
                if ((processBusinessUnit.getID() != packingNote.getProcessBU().getID())
                        || ((packingNote.getInternalProcessingBU() != null
                        && (internalProcessBusinessUnit.getID()
                        != packingNote.getInternalProcessingBU().getID())))) {
                    return false;
                }
            } else {
                if (processBusinessUnit.getID() != packingNote.getProcessBU().getID()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean validateBusinessUnitsForNotEmptyPn(
            boolean hasInternalCalcAndOverallUniqueID,
            BusinessUnit processBusinessUnit,
            BusinessUnit invoiceBusinessUnit,
            BusinessUnit internalProcessBusinessUnit,
            PackingNote packingNote) {

        // For a non-empty note, both the product's processing unit and its invoice unit must be
        // found and positive. The note's internal and invoice units are compared only when the
        // note has them set, and a null on the note skips that comparison.
        if (processBusinessUnit != null
                && invoiceBusinessUnit != null
                && processBusinessUnit.getID() > 0
                && invoiceBusinessUnit.getID() > 0) {
            if (hasInternalCalcAndOverallUniqueID
                    && internalProcessBusinessUnit != null
                    && internalProcessBusinessUnit.getID() > 0) {
                if ((processBusinessUnit.getID() != packingNote.getProcessBU().getID())
                        || ((packingNote.getInternalProcessingBU() != null
                        && (internalProcessBusinessUnit.getID()
                        != packingNote.getInternalProcessingBU().getID())))
                        || (packingNote.getInvoiceBU() != null
                        && (invoiceBusinessUnit.getID() != packingNote.getInvoiceBU().getID()))) {
                    return false;
                }
            } else {
                if ((processBusinessUnit.getID() != packingNote.getProcessBU().getID())
                        || (packingNote.getInvoiceBU() != null
                        && (invoiceBusinessUnit.getID()
                        != packingNote.getInvoiceBU().getID()))) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only the line with the lowest ID on the note may change the note's invoice unit, and only
     * when the flag is false. For example, with lines 5 and 7 on the note, line 7 returns at once
     * because 7 > 5, while line 5 goes on. A note whose line list is null is never updated.
     */
    private void updateInvBu(
            PackingNote pn, PackingNoteLine pnl, boolean hasInternalCalcAndOverallUniqueID)
            throws Exception {
        if (!hasInternalCalcAndOverallUniqueID) {
            PackingNote currentPN = pn;
            if (currentPN.getAllPackingNoteLines() != null) {

                if (!currentPN.getAllPackingNoteLines().isEmpty()) {
                    Iterator it = currentPN.getAllPackingNoteLines().iterator();
                    while (it.hasNext()) {
                        if (pnl.getID() > ((PackingNoteLine) it.next()).getID()) {
                            return;
                        }
                    }
                }
                BusinessUnit invBu =
                        pdProduct.getInvoiceBusinessUnit(
                                currentPN.getCustomer().getID(), pnl.getProduct().getID(), false, true);
                // The database is written only when the product's invoice unit differs from the
                // one on the line's note. The reloaded note then replaces the line's note
                // reference so both sides hold the new unit.
                if (pnl.getPackingNote().getInvoiceBU().getID() != invBu.getID()) {
                    currentPN.setInvoiceBU(invBu);
                    currentPN = updateInvoiceBUForPackingNote(currentPN.getID(), invBu.getID());
                    pnl.setPackingNote(currentPN);
                }
            }
        }
    }

    /**
     * Writes the new invoice unit ID straight into the PACKINGNOTE row. It then returns a freshly
     * loaded copy, so the caller sees the stored state instead of the object it passed in.
     */
    private PackingNote updateInvoiceBUForPackingNote(long packingNoteId, long invBuID)
            throws ServerArchipelException {
        PackingNote pn = null;
        pdPackingNote.updateColumn("PACKINGNOTE", "INVOICEBUSINESSUNIT_ID", packingNoteId, invBuID);
        pn = new PackingNote(packingNoteId);
        pdPackingNote.load(pn);
        return pn;
    }

    public int getDeliveredAmountForPDSExport(
            long distributionPointID,
            long productID,
            long sizeID,
            long finishingMethodID,
            Date deliveryDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // RANK gives every line on the latest delivery date strictly before deliveryDate the
            // value 1, so ties are summed together. For example, two notes on that same latest day
            // delivering 4 and 6 give 10. With no earlier delivery the sum is NULL, and getInt
            // turns that into 0.
            String sqlStatement =
                    "select sum(LINES.DELIVEREDAMOUNT)\r\n"
                            + "  from (select PNL2.DELIVEREDAMOUNT,\r\n"
                            + "               RANK() OVER(order by PN2.DELIVERYDATE desc) MAXDATE\r\n"
                            + "          from PACKINGNOTE PN2\r\n"
                            + "          join PACKINGNOTELINE PNL2\r\n"
                            + "            on PNL2.PACKINGNOTE_ID = PN2.PACKINGNOTE_ID\r\n"
                            + "         where PN2.DISTRIBUTIONPOINT_ID = ? \r\n"
                            + "           and PNL2.PRODUCT_ID = ? \r\n"
                            + "           and PNL2.SIZEDEFINITION_ID = ? \r\n"
                            + "           and PNL2.FINISHINGMETHOD_ID = ? \r\n"
                            + "           and PN2.DELIVERYDATE < ?) LINES\r\n"
                            + " where LINES.MAXDATE = 1";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setDate(index, deliveryDate);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }

            // Errors are handled, and the method then returns 0, the same value as when nothing
            // was delivered.
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

    public int getDeliveredQuantityForPDSExport(
            long distributionPointID,
            long productID,
            long sizeID,
            long finishingMethodID,
            long deliverySchemeID,
            Date deliveryDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Works like the delivered-amount query, but it sums the per-delivery-scheme
            // quantities for the given scheme. All lines on the latest earlier delivery date are
            // counted, and when nothing matches the result is 0.
            String sqlStatement =
                    " select sum(LINES2.DELIVEREDQTY)\r\n"
                            + "   from (select PNLPDS2.DELIVEREDQTY,\r\n"
                            + "                RANK() OVER(order by PN2.DELIVERYDATE desc) MAXDATE\r\n"
                            + "           from PACKINGNOTE PN2\r\n"
                            + "           join PACKINGNOTELINE PNL2\r\n"
                            + "             on PN2.PACKINGNOTE_ID = PNL2.PACKINGNOTE_ID\r\n"
                            + "           join PACKINGNOTELINEPERDELSCHEME PNLPDS2\r\n"
                            + "             on PNLPDS2.PACKINGNOTELINE_ID = PNL2.PACKINGNOTELINE_ID\r\n"
                            + "          where PN2.DISTRIBUTIONPOINT_ID = ? \r\n"
                            + "            and PNL2.PRODUCT_ID = ? \r\n"
                            + "            and PNL2.SIZEDEFINITION_ID = ? \r\n"
                            + "            and PNL2.FINISHINGMETHOD_ID = ? \r\n"
                            + "            and PNLPDS2.DELIVERYSCHEME_ID = ? \r\n"
                            + "            and PN2.DELIVERYDATE < ? ) LINES2\r\n"
                            + "  where LINES2.MAXDATE = 1";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setLong(index++, deliverySchemeID);
            stmt.setDate(index, deliveryDate);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

    /**
     * Updates the to be delivered and delivered quantities of a packing note line for BPA
     *
     * @param packingNoteLineID
     *            the packing note line ID
     * @param toBeDelivered
     *            number of items that need to be delivered to the customer
     * @param delivered
     *            number of items that had been delivered to the customer
     * @throws ServerArchipelException
     */
    public void updatePackingNoteLineQuantitiesForBPA(long packingNoteLineID, int toBeDelivered, int delivered)
            throws ServerArchipelException {
        // The connection belongs to the current transaction and is not closed here; only the
        // statement is released.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int index = 1;
        try {
            String sqlStatement = "update PACKINGNOTELINE PNL\r\n"//
                    + "   set PNL.SYSTEMUSER_ID       = ?,\r\n"//
                    + "       PNL.TIMESTAMP           = ?,\r\n"//
                    + "       PNL.TOBEDELIVEREDAMOUNT = ?,\r\n"//
                    + "       PNL.DELIVEREDAMOUNT     = ?\r\n"//
                    + " where PNL.PACKINGNOTELINE_ID = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            // The user and timestamp are written with every change, recording who last touched the
            // line.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setInt(index++, toBeDelivered);
            stmt.setInt(index++, delivered);
            stmt.setLong(index, packingNoteLineID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Loads the PackingNote line for BPA based on the packingNoteID, product, size definition and finishing method IDs
     *
     * @param packingNoteID
     *            the packing note ID
     * @param productID
     *            the product ID
     * @param sizeDefinitionID
     *            the size definition ID
     * @param finishingMethodID
     *            the finishing method ID
     * @return PackingNoteLine the loaded packing note line
     * @throws ServerArchipelException
     */
    public PackingNoteLine getPackingNoteLineForBPA(long packingNoteID, long productID, long sizeDefinitionID, long finishingMethodID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNoteLine packingNoteLine = null;
        int index = 1;
        try {
            String sqlStatement = "select PNL.PACKINGNOTELINE_ID,\r\n"//
                    + "       PNL.PUTUPTYPE,\r\n"//
                    + "       PNL.TOBEDELIVEREDAMOUNT,\r\n"//
                    + "       PNL.DELIVEREDAMOUNT,\r\n"//
                    + "       PNL.STANDARDAMOUNT\r\n"//
                    + "  from PACKINGNOTELINE PNL\r\n"//
                    + " where PNL.PACKINGNOTE_ID = ?\r\n"//
                    + "   and PNL.PRODUCT_ID = ?\r\n"//
                    + "   and PNL.SIZEDEFINITION_ID = ?\r\n"//
                    + "   and PNL.FINISHINGMETHOD_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, packingNoteID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index, finishingMethodID);
            rs = stmt.executeQuery();
            // Only the first matching row is used; when no line matches, this returns null.
            if (rs.next()) {
                index = 1;
                packingNoteLine = new PackingNoteLine(rs.getLong(index++));
                packingNoteLine.setPutUpType(rs.getInt(index++));
                packingNoteLine.setToBeDeliveredAmount(rs.getInt(index++));
                packingNoteLine.setDeliveredAmount(rs.getInt(index++));
                packingNoteLine.setStandardAmount(rs.getInt(index));
                // The delivery schemes are loaded with a further query keyed on the ID just read.
                packingNoteLine.setAllDeliverySchemes(
                        genericLoadAll(packingNoteLine.getID(), PackingNoteLinePerDelScheme.class));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteLine;
    }

    /**
     * Retrieves the toBeDelivered quantity for all Product/Size from a PN
     *
     * @param packingNoteID
     *            the packing note ID
     * @return the summed to be delivered amount, 0 if there is none
     * @throws ServerArchipelException
     */
    public int getSumOfToBeDeliveredAmountForPackingNoteID(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // SUM yields one row with a null value when the packing note has no lines; getInt
            // turns that null into 0.
            String sqlStatement = "select sum(PNL.TOBEDELIVEREDAMOUNT)\r\n"//
                    + "  from PACKINGNOTELINE PNL\r\n"//
                    + " where PNL.PACKINGNOTE_ID = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is also reached when the handler does not rethrow, so callers cannot tell a failure
        // from an empty note by the value alone.
        return 0;
    }

    /**
     * Load some necessary values (idInvoiceHeader, idProductListPerCustomer, idProduct, idSizeDefinition, idCustomer,
     * idFinishingMethod, billing method, origin) for a PN Line delivery invoice
     *
     * @param packingNoteLineID
     *            the PN line ID
     * @param invoiceDate
     *            the date the product list per customer has to be active on
     * @return a PackingNoteLine
     * @throws ServerArchipelException
     */
    public PackingNoteLine loadMinimalInfoForPNLDelivInv(long packingNoteLineID, Date invoiceDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The size star ID lets a product list entry defined for all sizes match a line whose own
        // size has no entry of its own.
        long sizeStarID = pdSizeDefinition.getSizeStarID();

        // The line is created up front, so the caller always gets an object with its ID set, even
        // when no active product list entry matches; then every other field stays unset.
        PackingNoteLine packingNoteLine = new PackingNoteLine(packingNoteLineID);
        int index = 1;
        try {
            String sqlStatement = "select PNL.INVOICEHEADER_ID,\r\n"//
                    + "       PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n"//
                    + "       PNL.PRODUCT_ID,\r\n"//
                    + "       PNL.SIZEDEFINITION_ID,\r\n"//
                    + "       PNL.FINISHINGMETHOD_ID,\r\n"//
                    + "       D.CUSTOMER_ID,\r\n"//
                    + "       PLPC.BILLINGMETHOD,\r\n"//
                    + "       PNL.ORIGIN\r\n"//
                    + "  from PACKINGNOTELINE        PNL,\r\n"//
                    + "       PACKINGNOTE            PN,\r\n"//
                    + "       DISTRIBUTIONPOINT      DP,\r\n"//
                    + "       DEPARTMENT             D,\r\n"//
                    + "       PRODUCTLISTPERCUSTOMER PLPC\r\n"//
                    + " where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"//
                    + "   and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n"//
                    + "   and DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n"//
                    + "   and PNL.PACKINGNOTELINE_ID = ?\r\n"//
                    + "   and PLPC.CUSTOMER_ID = D.CUSTOMER_ID\r\n"//
                    + "   and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n"//
                    + "   and (PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID or\r\n"//
                    + "       PLPC.SIZEDEFINITION_ID = ?)\r\n"//
                    + "   and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID \r\n" //
                    + "\t\tand PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? \r\n"//
                    + "  order by PLPC.SIZEDEFINITION_ID desc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            // The bind order follows the placeholders: line ID, then size star ID, then the same
            // invoice date for both the active and inactive bounds.
            stmt.setLong(2, sizeStarID);
            stmt.setDate(3, invoiceDate);
            stmt.setDate(4, invoiceDate);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(index++);
                // The invoice header is set only when the line already has one; a null column
                // leaves it unset rather than creating a header with ID 0.
                if (!rs.wasNull()) {
                    packingNoteLine.setInvoiceHeader(new InvoiceHeader(id));
                }
                packingNoteLine.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(index++)));
                packingNoteLine.setProduct(new Product(rs.getLong(index++)));
                packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                packingNoteLine.getProductListPerCustomer().setCustomerID(rs.getLong(index++));
                packingNoteLine.getProductListPerCustomer().setBillingMethod(rs.getInt(index++));
                packingNoteLine.setOrigin(rs.getInt(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteLine;
    }

    /**
     * Updates the total packed quantity for the packing note line for Customer Logo Material products
     *
     * @param packingNoteLineID
     *            the packingNoteLine ID
     * @throws ServerArchipelException
     */
    public void updateCustomerLogoMatPNLRecord(long packingNoteLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int index = 1;
        try {
            // The delivered amount is recalculated from all route control bulk pack stops of the
            // line, replacing whatever value was stored before.
            String sqlStatement = "update PACKINGNOTELINE PNL\r\n"//
                    + "   set PNL.DELIVEREDAMOUNT =\r\n"//
                    + "       (select case\r\n" //
                    + "                 when sum(RCBPS.QUANTITYPACKED) is null then\r\n"//
                    + "                  0\r\n"//
                    + "                 else\r\n"//
                    + "                  sum(RCBPS.QUANTITYPACKED)\r\n"//
                    + "               end\r\n"//
                    + "          from ROUTECONTROLBULKPACKSTOP RCBPS\r\n"//
                    + "         where RCBPS.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID),\r\n"//
                    + "       PNL.SYSTEMUSER_ID   = ?,\r\n"//
                    + "       PNL.TIMESTAMP       = ?\r\n"//
                    + " where PNL.PACKINGNOTELINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, packingNoteLineID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Finds the preferred picking location and stock room holding new garments of the given product and size for
     * the plant of the route control, optionally limited to one stock room
     */
    public StockQuantityForType4DTO getStockQuantityForType4(long productID, long sizeDefinitionID, long routeControlID,
            long stockRoomID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        StockQuantityForType4DTO stockQuantityForType4DTO = null;
        try {
            String sqlStatement = "select SL.STOCKROOMLOCATION_ID, SL.STOCKROOM_ID\r\n" //
                    + "  from STOCKROOMLOCATION SL\r\n" //
                    + "  join LOCATIONTYPE LT\r\n" //
                    + "    on LT.LOCATIONTYPE_ID = SL.LOCATIONTYPE_ID\r\n" //
                    + "  join STOCKQUANTITY SQ\r\n" //
                    + "    on SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID\r\n" //
                    + "  join STOCKRESERVATIONPERGRADE SRG\r\n" //
                    + "    on SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\r\n" //
                    + "  join STOCKDEFINITIONPERITEM SDI\r\n" //
                    + "    on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID\r\n" //
                    + "  join STANDARDLOCATIONPERPRODUCT SLPP\r\n" //
                    + "    on SLPP.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID\r\n" //
                    + "   and SLPP.PRODUCT_ID = SDI.PRODUCT_ID\r\n" //
                    + "  join STOCKROOM SR\r\n" //
                    + "    on SR.STOCKROOM_ID = SDI.STOCKROOM_ID\r\n" //
                    + "  join STOCKROOMSSERVICINGBU SRSB\r\n" //
                    + "    on SRSB.STOCKROOM_ID = SR.STOCKROOM_ID\r\n" //
                    + "  join BUSINESSUNIT BU\r\n" //
                    + "    on BU.BUSINESSUNIT_ID = SRSB.BUSINESSUNIT_ID\r\n" //
                    + "  join QUALITYGRADE Q\r\n" //
                    + "    on Q.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID, ROUTECONTROL RC\r\n" //
                    + " where LT.PICKINGLOCATION = ?\r\n" //
                    + "   and SRG.QUALITYGRADE_ID = Q.QUALITYGRADE_ID\r\n" //
                    + "   and Q.NEWGARMENT = ?\r\n" //
                    + "   and SL.STOCKROOM_ID = SDI.STOCKROOM_ID\r\n" //
                    + "   and RC.ROUTECONTROL_ID = ?\r\n" //
                    + "   and BU.PLANT_ID = RC.PLANT_ID\r\n" //
                    + "   and SDI.PRODUCT_ID = ?\r\n" //
                    + "   and SDI.SIZEDEFINITION_ID = ?\r\n" //
                    + (stockRoomID > 0 ? "   and SR.STOCKROOM_ID = ?\r\n" : "") //
                    + " order by SRSB.PRIORITY asc, SLPP.PRIORITY asc, SQ.QTYNONUNIQUE desc\r\n"; //
            stmt = con.prepareStatement(sqlStatement);
            // The first "Y" must be a picking location and the second a new-garment quality grade,
            // matching the order of the first two placeholders.
            stmt.setString(index++, "Y");
            stmt.setString(index++, "Y");
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            // The extra placeholder exists only when the stock room filter was appended above, so
            // it must be bound under the same condition, or the parameter count will not match.
            if (stockRoomID > 0) {
                stmt.setLong(index, stockRoomID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 1;
                stockQuantityForType4DTO = new StockQuantityForType4DTO();
                stockQuantityForType4DTO.setPassiveStockLocationID(rs.getLong(index++));
                stockQuantityForType4DTO.setProductID(productID);
                stockQuantityForType4DTO.setSizeDefinitionID(sizeDefinitionID);
                stockQuantityForType4DTO.setStockroomID(rs.getLong(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockQuantityForType4DTO;
    }

    /**
     * Loads all lines of a packing note with product, size and finishing method details in the current language,
     * ordered by packing sequence
     */
    public List<PackingNoteLine> getPackingNoteLines(long packingNoteID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PackingNoteLine> packingNoteLines = new ArrayList<PackingNoteLine>();
        try {
            // Each description subselect carries its own language placeholder, and all three come
            // before the packing note ID in the text. This is why three language IDs are bound
            // first.
            String sqlStatement = "select PNL.PACKINGNOTELINE_ID,\n"//
                    + "       PNL.PRODUCT_ID,\n"//
                    + "       P.CODE                  PRODCODE,\n"//
                    + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", "?")//
                    + ",\n"//
                    + "       P.PACKTYPE,\n"//
                    + "       P.UNIQUEPOOLITEM,\n"//
                    + "       (select DECODE(PS.THEORETICALWEIGHT,\n"//
                    + "                      0,\r\n"//
                    + "                      P.THEORETICALWEIGHT,\n"//
                    + "                      PS.THEORETICALWEIGHT)\n"//
                    + "          from PRODUCTSIZE PS\n"//
                    + "         where PS.PRODUCT_ID = P.PRODUCT_ID\n"//
                    + "           and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID) WEIGHT,\n"//
                    + "       P.WEIGHINGCATEGORY_ID,\n"//
                    + "       SD.SIZEDEFINITION_ID    SIZEID,\n"//
                    + "       SD.CODE                 SIZECODE,\n"//
                    + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", "?")//
                    + ",\n"//
                    + "       PNL.DELIVEREDAMOUNT,\n"//
                    + "       PNL.TOBEDELIVEREDAMOUNT,\n"//
                    // bundle fields
                    + "       PNL.SCANNEDBUNDLES,\n"//
                    + "       PNL.BUNDLEQTY,\n"//
                    + "       PNL.SCANNEDQTY,\n"//
                    + "       PNL.STANDARDAMOUNT,\n"//
                    + "       PNL.VARIATIONAMOUNT,\n"//
                    + "       PNL.SCANNEDQTY,\n"//
                    // finishing method
                    + "       FM.FINISHINGMETHOD_ID,\n"//
                    + "       FM.CODE,\n"//
                    + getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "?")//
                    + "\n"//
                    + "  from PACKINGNOTELINE PNL\n"//
                    + "  join PACKINGNOTE PN\n"//
                    + "    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n"//
                    + "  join PRODUCT P\n"//
                    + "    on P.PRODUCT_ID = PNL.PRODUCT_ID\n"//
                    + "  join SIZEDEFINITION SD\n"//
                    + "    on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n"//
                    + "  join FINISHINGMETHOD FM \r\n"//
                    + "    on FM.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\n"//
                    + " where PN.PACKINGNOTE_ID = ?\n"//
                    + " order by PNL.PACKINGSEQUENCE ASC";
            stmt = Transaction.getConnection().prepareStatement(sqlStatement);
            // The result columns are read strictly by position, so any column added to or moved in
            // the select list needs the same change in the reads below.
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index, packingNoteID);
            rs = stmt.executeQuery();
            // Lines come back in packing sequence order. An unknown packing note gives an empty
            // list, never null.
            while (rs.next()) {
                index = 1;
                PackingNoteLine packingNoteLine = new PackingNoteLine();
                packingNoteLine.setID(rs.getLong(index++));
                // product
                Product product = new Product();
                product.setID(rs.getLong(index++));
                product.setCode(rs.getString(index++));
                product.setDescription(rs.getString(index++));
                product.setPackType(rs.getInt(index++));
                product.setUniquePoolItem("Y".equals(rs.getString(index++)));
                product.setTheoreticalWeight(rs.getDouble(index++));
                // The weighing category is optional; a null column leaves the product without one
                // instead of pointing to ID 0.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    product.setWeighingCategory(new WeighingCategory(id));
                }
                packingNoteLine.setProduct(product);
                // size
                SizeDefinition sizeDefinition = new SizeDefinition();
                sizeDefinition.setID(rs.getLong(index++));
                sizeDefinition.setCode(rs.getString(index++));
                sizeDefinition.setDescription(rs.getString(index++));
                packingNoteLine.setSizeDefinition(sizeDefinition);
                // quantities
                packingNoteLine.setDeliveredAmount(rs.getInt(index++));
                packingNoteLine.setToBeDeliveredAmount(rs.getInt(index++));
                // bundle fields
                packingNoteLine.setScannedBundles(rs.getLong(index++));
                packingNoteLine.setBundleQty(rs.getInt(index++));
                // A null scanned quantity is stored as 0 here.
                int scannedQty = rs.getInt(index++);
                packingNoteLine.setScannedQty(rs.wasNull() ? 0 : scannedQty);
                packingNoteLine.setStandardAmount(rs.getInt(index++));
                packingNoteLine.setVariationAmount(rs.getInt(index++));
                // This reads the second SCANNEDQTY column of the select list and overwrites the
                // value set just above.
                packingNoteLine.setScannedQty(rs.getInt(index++));
                // finishing method
                FinishingMethod finishingMethod = new FinishingMethod(rs.getLong(index++));
                finishingMethod.setCode(rs.getString(index++));
                finishingMethod.setDescription(rs.getString(index));
                packingNoteLine.setFinishingMethod(finishingMethod);
                packingNoteLines.add(packingNoteLine);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteLines;
    }

    /**
     * Stores the delivered amount of each given packing note line in one batch
     */
    public void updateDeliveredQuantities(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        // A null or empty list returns before a connection or statement is touched, so no empty
        // batch is executed.
        if (packingNoteLines == null || packingNoteLines.isEmpty()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sql = "update PACKINGNOTELINE PNL\n"//
                    + "   set PNL.DELIVEREDAMOUNT = ?, PNL.SYSTEMUSER_ID = ?, PNL.TIMESTAMP = ?\n"//
                    + " where PNL.PACKINGNOTELINE_ID = ?";
            stmt = con.prepareStatement(sql);
            for (PackingNoteLine packingNoteLine : packingNoteLines) {
                int index = 1;
                stmt.setInt(index++, packingNoteLine.getDeliveredAmount());
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                // Each row gets its own timestamp, taken when it is added to the batch, so rows in
                // one batch can differ slightly.
                stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                stmt.setLong(index, packingNoteLine.getID());
                stmt.addBatch();
            }
            // All rows are sent in one round trip, on the shared transaction connection, and are
            // committed or rolled back with the rest of that transaction.
            stmt.executeBatch();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

	/**
	 * Get a list of products for add to packing note logic
	 * 
	 * Also fetches statistic data per product such as the bundle qty, nr occurrences in a packing note line,
	 * most recent add date, etc
	 * ============================================================================================
	 * it is POSSIBLE that more than one result provides a matching combination of product nrs, size ids and finishing method,
	 * the results are sorted accordingly with the following order of preference:
	 * (1) first are products from 'Recent packing notes' of this distribution point, grouped by product
	 * (2) second are products from 'custom product list per distribution point'
	 * (3) third are products from 'custom product list per customer'
	 * Products already on the current packing note are left out.
	 * ============================================================================================
	 *  
	 * @param packingNoteID
	 * @param distributionPointID
	 */
	public List<PackingNoteProductResponse> getProductsForAddToPackingNote(long packingNoteID, long distributionPointID, Date deliveryDate, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<PackingNoteProductResponse> packingNoteProducts = new ArrayList<PackingNoteProductResponse>();
		// A value of 0 restricts the query to the product groups of this workstation's plant
		// department; any other value leaves out the department subquery and its joins entirely.
		boolean isSpecificDeptDelNote = getSession().getWorkstation().getDelNoteAllPlantDepartments() == 0;

		try {
			// The fragments are concatenated in this order because each one declares a named
			// subquery used by the next, and the last one supplies the final select; the bind
			// calls below must follow the same order of placeholders.
			String sqlStatement = getSqlStringForCurrentPnlProducts(isSpecificDeptDelNote)				
					+ getSqlStringForRecentPnlProducts(isSpecificDeptDelNote) 
					+ getSqlStringForPlpdProducts(isSpecificDeptDelNote)
					+ getSqlStringForPlpcProducts(isSpecificDeptDelNote)
					+ getSqlStringForProductResultSet(isSpecificDeptDelNote);

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The packing-department placeholders come first because that subquery opens the with
			// clause; skipping these two binds shifts every later parameter by two.
			if (isSpecificDeptDelNote) {
				stmt.setLong(index++, getSession().getWorkstation().getPlant().getID());
				stmt.setLong(index++, getSession().getWorkstation().getPlantDepartment().getID());
			}

			// Binds the current packing note, whose lines are dropped from the final result so
			// products already on it are not offered again.
			stmt.setLong(index++, packingNoteID);

			// Binds the recent-lines block in placeholder order: distribution point, the two
			// allowed note origins, the required line origin, the two allowed merchandise types,
			// then the delivery date and the number of days subtracted from it.
			stmt.setLong(index++, distributionPointID);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 22);
			stmt.setInt(index++, 1);

			stmt.setInt(index++, 1);
			stmt.setInt(index++, 3);

			stmt.setDate(index++, deliveryDate);
			stmt.setInt(index++, 56);

			// Binds the distribution point list block: distribution point, the two merchandise
			// types, then the delivery date twice for the active-from and inactive-after checks.
			stmt.setLong(index++, distributionPointID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 3);
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index++, deliveryDate);

			// Binds the customer list block; the merchandise types and dates come before the
			// optional clean count and the customer, matching the order of its where clause.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 3);
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index++, deliveryDate);
			
			// This test must match the one in getSqlStringForPlpcProducts, because the clean count
			// placeholder only exists when that method adds it; if the two disagree, every later
			// bind lands on the wrong placeholder.
			if(getSession().getWorkstation().getDelNoteAllowAddProducts() == 2) {
				stmt.setString(index++, "Y");
			}

			// Although bound here, this customer belongs to the customer list block, whose
			// customer condition comes after the clean count filter.
			stmt.setLong(index++, customerID);
			// The first language ID fills the size description subselect and the second the
			// product description join, because the size description appears earlier in the text
			// of the final select.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			
			// Binds the customer list outer join that supplies a custom bundle size; the dates
			// make sure only an entry active on the delivery date is used.
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index++, deliveryDate);

			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			// Binds the last placeholder without incrementing because nothing follows it; this
			// size is excluded from every result row.
			stmt.setLong(index, pdSizeDefinition.getSizeStarID());

			rs = stmt.executeQuery();			

			while (rs.next()) {
				// Columns are read by position, so the order of setters must match the column
				// order of the final select.
				index = 1;
				PackingNoteProductResponse packingNoteProductResponse = new PackingNoteProductResponse();
				ProductResource productResource = new ProductResource();
				
				productResource.setId(rs.getLong(index++));	//PRODUCT_ID
				productResource.setCode(rs.getString(index++));	//CODE				
				productResource.setPackType(rs.getInt(index++));	//PACKTYPE
				productResource.setUniquePoolItem("Y".equals(rs.getString(index++)));	//UNIQUEPOOLITEM
				productResource.setDescription(rs.getString(index++));	//PRODDESC
				packingNoteProductResponse.setProduct(productResource);
				
				SizeDefinitionResource sizeDefinitionResource = new SizeDefinitionResource();
				sizeDefinitionResource.setId(rs.getLong(index++));	//SIZEDEFINITION_ID
				sizeDefinitionResource.setCode(rs.getString(index++));	//SZCODE
				sizeDefinitionResource.setDescription(rs.getString(index++));	//SIZEDESCRIPTION
				packingNoteProductResponse.setSizeDefinition(sizeDefinitionResource);
				
				FinishingMethodResource finishingMethodResource = new FinishingMethodResource();
				finishingMethodResource.setId(rs.getLong(index++));	//FINISHINGMETHOD_ID
				finishingMethodResource.setCode(rs.getString(index++));	//FMCODE
				packingNoteProductResponse.setFinishingMethod(finishingMethodResource);
				
				packingNoteProductResponse.setType(rs.getInt(index++));	//TYPE: 1 = RECENT, 2 = PLPD, 3 = PLPC
				// The bundle quantity is taken from the first available source: a positive custom
				// bundle size for the customer, then the plant product size setting, then a
				// positive product size packing amount, and finally the product packing amount.
				packingNoteProductResponse.setBundleQty(rs.getInt(index));	//BUNDLEQTY
				packingNoteProducts.add(packingNoteProductResponse);
			}
		} catch (Exception e) {
			// Any failure, including a bind mismatch, goes to the handler and the method returns
			// whatever rows were collected before it.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteProducts;
	}

	/**
	 * Opens the with clause itself, so when it is used the current-lines fragment must not add its
	 * own with.
	 */
	private static String getSqlStringForPackingDepartment() {
		return 	"with PDD_PRODUCTGROUPS as\r\n" + 
				" (select PDD.PRODUCTGROUP_ID\r\n" + 
				"    from PACKINGDEPARTMENTDEFINITION PDD\r\n" + 
				"   where PDD.PLANT_ID = ?\r\n" + 
				"     and PDD.PLANTDEPARTMENT_ID = ?), \r\n";
	}
	
	/**
	 * When the department filter is off, this returns a single space so the concatenated SQL still
	 * stays valid.
	 */
	private static String getJoinClauseForDeptDelNote(boolean isSpecificDeptDelNote) {
		return isSpecificDeptDelNote ? "  join PDD_PRODUCTGROUPS PDDPG\r\n" + 
				"      on PDDPG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n" : " ";
	}

	private static String getSqlStringForCurrentPnlProducts(boolean isSpecificDeptDelNote) {
		String currentPnlSql = " CURRENT_PNL as\r\n" + 
				" (select PNL.PRODUCT_ID         PRODID,\r\n" + 
				"         PNL.SIZEDEFINITION_ID  SZID,\r\n" + 
				"         PNL.FINISHINGMETHOD_ID FMID\r\n" + 
				"    from PACKINGNOTELINE PNL\r\n" + 
				"   where PNL.PACKINGNOTE_ID = ?), \r\n";
		
		if (isSpecificDeptDelNote) {
			return getSqlStringForPackingDepartment() + currentPnlSql;
		}
		// Without the department subquery this fragment starts the with clause.
		return "with" + currentPnlSql;
	}

	/**
	 * Groups by product, size and finishing method, so one row per combination carries its count
	 * of lines and its latest delivery date; type 1 sorts it first.
	 */
	private static String getSqlStringForRecentPnlProducts(boolean isSpecificDeptDelNote) {
		return "RECENT_PNL as\r\n" + 
				" (select PNL.PRODUCT_ID PRODID,\r\n" + 
				"         PNL.SIZEDEFINITION_ID SZID,\r\n" + 
				"         PNL.FINISHINGMETHOD_ID FMID,\r\n" + 
				"         1 as type,\r\n" + 
				"         count(*) as NR_OCC,\r\n" + 
				"         max(PN.DELIVERYDATE) as MOST_RECENT_ADD_DATE,\r\n" + 
				"         'Y' as CLEANCOUNT\r\n" + 
				"    from PACKINGNOTELINE PNL\r\n" + 
				"    join PACKINGNOTE PN\r\n" + 
				"      on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" + 
				"    join PRODUCT P\r\n" + 
				"      on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
				getJoinClauseForDeptDelNote(isSpecificDeptDelNote) + 
				"   where PN.DISTRIBUTIONPOINT_ID = ?\r\n" + 
				"     and PN.ORIGIN in (?, ?)\r\n" + 
				"     and PNL.ORIGIN = ?\r\n" + 
				"     and P.TYPEOFMERCHANDISE in (?, ?)\r\n" + 
				"     and PN.DELIVERYDATE > ? - ?\r\n" + 
				"   group by PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID),\r\n";
	}
	
	/**
	 * Type 2 rows get zero occurrences and today's date, so within the type they are ordered by
	 * clean count, product code and the later keys only.
	 */
	private static String getSqlStringForPlpdProducts(boolean isSpecificDeptDelNote) {
		return  "CUST_PLPD as\r\n" + 
				" (select PLPD.PRODUCT_ID PRODID,\r\n" + 
				"         PLPD.SIZEDEFINITION_ID SZID,\r\n" + 
				"         PLPD.FINISHINGMETHOD_ID FMID,\r\n" + 
				"         2 as type,\r\n" + 
				"         0 as NR_OCC,\r\n" + 
				"         TRUNC(sysdate) as MOST_RECENT_ADD_DATE,\r\n" + 
				"         'Y' as CLEANCOUNT\r\n" + 
				"    from PRODUCTLISTPERDISTRIBPOINT PLPD\r\n" + 
				"    join STANDARDDELIVERYLINE SDL\r\n" + 
				"      on SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" + 
				"         PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" + 
				"    join PRODUCT P\r\n" +
				"      on P.PRODUCT_ID = PLPD.PRODUCT_ID\r\n" + 
				getJoinClauseForDeptDelNote(isSpecificDeptDelNote) +				
		 		"   where PLPD.DISTRIBUTIONPOINT_ID = ?\r\n" + 
				"     and P.TYPEOFMERCHANDISE in (?, ?)\r\n" + 
				"     and SDL.DATEACTIVE <= ?\r\n" + 
				"     and SDL.DATEINACTIVE > ?\r\n" + 
				"   group by PLPD.PRODUCT_ID, PLPD.SIZEDEFINITION_ID, PLPD.FINISHINGMETHOD_ID),\r\n";
	}
	
	/**
	 * Not static because the optional clean count filter depends on the session workstation
	 * setting.
	 */
	private String getSqlStringForPlpcProducts(boolean isSpecificDeptDelNote) {
		String sqlStatement = "CUST_PLPC as\r\n" + 
				" (select PLPC.PRODUCT_ID PRODID,\r\n" + 
				"         PLPC.SIZEDEFINITION_ID SZID,\r\n" + 
				"         PLPC.FINISHINGMETHOD_ID FMID,\r\n" + 
				"         3 as type,\r\n" + 
				"         0 as NR_OCC,\r\n" + 
				"         TRUNC(sysdate) as MOST_RECENT_ADD_DATE,\r\n" + 
				"         PLPC.CLEANCOUNT as CLEANCOUNT\r\n" + 
				"    from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
				"    join PRODUCT P\r\n" + 
				"      on P.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
				getJoinClauseForDeptDelNote(isSpecificDeptDelNote) + 
				"   where P.TYPEOFMERCHANDISE in (?, ?)\r\n" + 
				"     and PLPC.DATEINACTIVE > ?\r\n" + 
				"     and PLPC.DATEACTIVE <= ?\r\n";
				
		if(getSession().getWorkstation().getDelNoteAllowAddProducts() == 2) {
			sqlStatement += "     and PLPC.CLEANCOUNT = ?\r\n";
		}
		
		sqlStatement += "     and PLPC.CUSTOMER_ID = ?\r\n" + 
				"   group by PLPC.PRODUCT_ID,\r\n" + 
				"            PLPC.SIZEDEFINITION_ID,\r\n" + 
				"            PLPC.FINISHINGMETHOD_ID,\r\n" + 
				"            PLPC.CLEANCOUNT),\r\n";
		
		return sqlStatement;
	}
	
	/**
	 * Each lower-priority list keeps only combinations not already found in a higher one, so a
	 * product, size and finishing method appears at most once in the union, with recent lines
	 * first and the customer list last.
	 */
	private static String getSqlStringForProductResultSet(boolean isSpecificDeptDelNote) {		
		
		return  "RESULTS as\r\n" + 
				" (select PNL.PRODID,\r\n" + 
				"         PNL.SZID,\r\n" + 
				"         PNL.FMID,\r\n" + 
				"         PNL.TYPE,\r\n" + 
				"         PNL.NR_OCC,\r\n" + 
				"         PNL.MOST_RECENT_ADD_DATE,\r\n" + 
				"         PNL.CLEANCOUNT\r\n" + 
				"    from RECENT_PNL PNL\r\n" + 
				"  union all\r\n" + 
				"  select PLPD.PRODID,\r\n" + 
				"         PLPD.SZID,\r\n" + 
				"         PLPD.FMID,\r\n" + 
				"         PLPD.TYPE,\r\n" + 
				"         PLPD.NR_OCC,\r\n" + 
				"         PLPD.MOST_RECENT_ADD_DATE,\r\n" + 
				"         PLPD.CLEANCOUNT\r\n" + 
				"    from CUST_PLPD PLPD\r\n" + 
				"   where not exists (select 1\r\n" + 
				"            from RECENT_PNL PNL2\r\n" + 
				"           where PNL2.PRODID = PLPD.PRODID\r\n" + 
				"             and PNL2.FMID = PLPD.FMID\r\n" + 
				"             and PNL2.SZID = PLPD.SZID)\r\n" + 
				"  union all\r\n" + 
				"  select PLPC.PRODID,\r\n" + 
				"         PLPC.SZID,\r\n" + 
				"         PLPC.FMID,\r\n" + 
				"         PLPC.TYPE,\r\n" + 
				"         PLPC.NR_OCC,\r\n" + 
				"         PLPC.MOST_RECENT_ADD_DATE,\r\n" + 
				"         PLPC.CLEANCOUNT\r\n" + 
				"    from CUST_PLPC PLPC\r\n" + 
				"   where not exists (select 1\r\n" + 
				"            from CUST_PLPD PLPD2\r\n" + 
				"           where PLPD2.PRODID = PLPC.PRODID\r\n" + 
				"             and PLPD2.FMID = PLPC.FMID\r\n" + 
				"             and PLPD2.SZID = PLPC.SZID)\r\n" + 
				"     and not exists (select 1\r\n" + 
				"            from RECENT_PNL PNL\r\n" + 
				"           where PNL.PRODID = PLPC.PRODID\r\n" + 
				"             and PNL.FMID = PLPC.FMID and PNL.SZID = PLPC.SZID))\r\n" + 
				"select RES.PRODID,\r\n" + 
				"       P.CODE         as PRODCODE,\r\n" + 
				"       P.PACKTYPE,\r\n" + 
				"       P.UNIQUEPOOLITEM,\r\n" + 
				"       PD.DESCRIPTION PRODDESC,\r\n" + 
				"       RES.SZID,\r\n" + 
				"       SZ.CODE as SZCODE,\r\n" + 
				getCFsDescriptionSubSelect("SZ.SIZEDEFINITION_ID", "SIZEDEFINITION", "?") + ",\n" +
				"       RES.FMID,\r\n" + 
				"       FM.CODE        as FMCODE,\r\n" + 
				"       RES.TYPE,\r\n" + 
				"       case\r\n" + 
				"         when PLPC.CUSTOMBUNDLESIZE > 0 then\r\n" + 
				"          PLPC.CUSTOMBUNDLESIZE\r\n" + 
				"         when PPSS.PACKINGAMOUNT is not null then\r\n" + 
				"          PPSS.PACKINGAMOUNT\r\n" + 
				"         when PS.PACKINGAMOUNT > 0 then\r\n" + 
				"          PS.PACKINGAMOUNT\r\n" + 
				"         else\r\n" + 
				"          P.PACKINGAMOUNT\r\n" + 
				"       end as BUNDLEQTY\r\n" + 
				"  from RESULTS RES\r\n" + 
				"  join PRODUCT P\r\n" + 
				"    on P.PRODUCT_ID = RES.PRODID\r\n" + 
				"  join PRODUCT_DESC PD\r\n" + 
				"    on PD.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
				getJoinClauseForDeptDelNote(isSpecificDeptDelNote) +
				"   and PD.LANGUAGE_ID = ?\r\n" + 
				"  join SIZEDEFINITION SZ\r\n" + 
				"    on SZ.SIZEDEFINITION_ID = RES.SZID\r\n" + 
				"  join FINISHINGMETHOD FM\r\n" + 
				"    on FM.FINISHINGMETHOD_ID = RES.FMID\r\n" + 
				"  join PRODUCTSIZE PS\r\n" + 
				"    on PS.PRODUCT_ID = RES.PRODID\r\n" + 
				"   and PS.SIZEDEFINITION_ID = RES.SZID\r\n" + 
				"  left outer join PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
				"    on PLPC.CUSTOMER_ID = ?\r\n" + 
				"   and PLPC.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
				"   and PLPC.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID\r\n" + 
				"   and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n" + 
				"   and PLPC.DATEINACTIVE > ?\r\n" + 
				"   and PLPC.DATEACTIVE <= ?\r\n" + 
				"  left outer join PLANTPRODUCTSIZESETTINGS PPSS\r\n" + 
				"    on PPSS.PLANT_ID = ?\r\n" + 
				"   and PPSS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
				"   and PPSS.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID\r\n" + 
				" where not exists (select 1\r\n" + 
				"          from CURRENT_PNL PNL2\r\n" + 
				"         where PNL2.PRODID = RES.PRODID\r\n" + 
				"           and PNL2.FMID = RES.FMID and PNL2.SZID = RES.SZID)\r\n" + 
				"   and SZ.SIZEDEFINITION_ID != ?\r\n" + //size star
				" order by RES.TYPE asc,RES.NR_OCC desc, RES.MOST_RECENT_ADD_DATE desc,\r\n" +
				" RES.CLEANCOUNT desc, P.CODE asc,PS.SEQUENCENUMBER asc, FM.CODE asc";
	}
	
	/**
	 * Return the total amount of the packing note lines within a date interval(including both dates) for a concrete custom product list per customer
	 * @param plpc
	 * @param previousDate
	 * @param nextDate
	 * @return int The total delivered amount as an integer
	 * @throws ServerArchipelException
	 */
	public int getPlpcDeliveredAmountBetween2Dates(ProductListPerCustomer plpc, Date previousDate, Date nextDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The cancelled status ID is put straight into the SQL text, while the other values are
		// bound as parameters.
		long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());

		// Sums only lines not yet invoiced on notes that are not cancelled, for the customer that
		// owns the distribution point's department; both dates are included, and no match gives 0
		// through nvl.
		String sqlStatement = "select nvl(sum(PNL.DELIVEREDAMOUNT), 0)\n" +
				"  from PACKINGNOTELINE PNL join PACKINGNOTE PN on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
				"  join DISTRIBUTIONPOINT DP on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
				"  join DEPARTMENT DT on DT.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
				" where PN.STATUS_ID <> " + statusCancelled + "\n" +
				"   and PN.DELIVERYDATE >= ?\n" +
				"   and PN.DELIVERYDATE <= ?\n" +
				"   and DT.CUSTOMER_ID = ?\n" +
				"   and PNL.PRODUCT_ID = ?\n" +
				"   and PNL.SIZEDEFINITION_ID = ?\n" +
				"   and PNL.FINISHINGMETHOD_ID = ?\n" +
				"   and PNL.INVOICEHEADER_ID is null";

		try {
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setDate(i++, previousDate);
			stmt.setDate(i++, nextDate);
			stmt.setLong(i++, 	plpc.getCustomerID());
			stmt.setLong(i++, 	plpc.getProduct().getID());
			stmt.setLong(i++, 	plpc.getSizeDefinition().getID());
			stmt.setLong(i, 	plpc.getFinishingMethod().getID());

			rs = stmt.executeQuery();
			// An aggregate without group by always returns exactly one row, so the result of next
			// is not checked.
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after the handler returns from an SQL error.
		return 0;
	}
	
	/**
	 * Return the packing note line created for the passed in route control bulk packing ID
	 * 
	 * @param routeControlBulkPackingID
	 * @return PackingNoteLine or null
	 * @throws ServerArchipelException
	 */
	public PackingNoteLine getPackingNoteLineForCustomerOneTimeProduct(long routeControlBulkPackingID) throws ServerArchipelException {
		// Matches the bulk packing record on its route control and on the product, size and
		// finishing method it links to, skipping cancelled notes.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNoteLine packingNoteLine = null;
		int index = 1;
		try {
			String sqlStatement = "select PNL.PACKINGNOTELINE_ID,\n" + 
					"       PNL.PRODUCT_ID,\n" + 
					"       PNL.SIZEDEFINITION_ID,\n" + 
					"       PNL.FINISHINGMETHOD_ID\n" + 
					"  from PACKINGNOTELINE PNL, PACKINGNOTE PN, ROUTECONTROLBULKPACKING RCBP\n" + 
					" where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" + 
					"   and PN.ROUTECONTROL_ID = RCBP.ROUTECONTROL_ID\n" + 
					"   and RCBP.ROUTECONTROLBULKPACKING_ID = ?\n" + 
					"   and PNL.PRODUCT_ID = RCBP.PRODUCT_LINK_ID\n" + 
					"   and PNL.SIZEDEFINITION_ID = RCBP.SIZEDEFINITION_LINK_ID\n" + 
					"   and PNL.FINISHINGMETHOD_ID = RCBP.FINISHINGMETHOD_ID\n" + 
					"   and PN.STATUS_ID <> ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index++, 	routeControlBulkPackingID);
			stmt.setLong(index++, 	appServerCache.getStatusID("PN", "40", getSession().getLocale()));

			rs = stmt.executeQuery();

			// Only the first matching row is used; if there are several, the one returned depends
			// on database row order.
			if(rs.next()) {
				index = 1;
				packingNoteLine = new PackingNoteLine(rs.getLong(index++));	//PNL.PACKINGNOTELINE_ID
				packingNoteLine.setProduct(new Product(rs.getLong(index++)));
				packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(index)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteLine;
	}
	
	/**
	 * The language code chooses the finishing method description by language code rather than by
	 * ID.
	 */
	public List<DTOPackingNoteLine> getPNLForInwatec(long packingNoteID, String languageCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DTOPackingNoteLine> pnlList = new ArrayList<DTOPackingNoteLine>();
		// Expected stacks round up, so 25 to deliver with a bundle of 10 gives 3 stacks.
		String sqlStatement = "select PNL.PACKINGNOTELINE_ID,       P.CODE,\r\n" + 
				"       SD.CODE,\r\n" + 
				"       (select FMD.DESCRIPTION\r\n" + 
				"          from FINISHINGMETHOD_DESC FMD, LANGUAGES L\r\n" + 
				"         where FMD.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" + 
				"           and FMD.LANGUAGE_ID = L.LANGUAGE_ID\r\n" + 
				"           and L.CODE = ?) as FMDESC,       PNL.BUNDLEQTY,\r\n" + 
				"       CEIL(PNL.TOBEDELIVEREDAMOUNT / PNL.BUNDLEQTY) as EXPECTEDSTACKS\r\n" + 
				"  from PACKINGNOTELINE PNL,\r\n" + 
				"       PRODUCT         P,\r\n" + 
				"       SIZEDEFINITION  SD\r\n" + 
				" where PNL.PACKINGNOTE_ID = ?\r\n" + 
				"   and PNL.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
				"   and PNL.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID";

		try {
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setString(index++, languageCode);
			stmt.setLong(index, packingNoteID);
			rs = stmt.executeQuery();

			while (rs.next()) {

				index = 1;
				DTOPackingNoteLine pnl = new DTOPackingNoteLine(rs.getLong(index++));

				pnl.setProductCode(rs.getString(index++));
				pnl.setSizeCode(rs.getString(index++));
				pnl.setFmDesc(rs.getString(index++));
				pnl.setBundleQty(rs.getInt(index++));
				pnl.setExpectedStacks(rs.getInt(index));
				pnlList.add(pnl);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pnlList;
	}
	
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
