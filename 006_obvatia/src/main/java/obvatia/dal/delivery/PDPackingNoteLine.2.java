package obvatia.dal.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerWashPrice;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {
	
	protected final String LOAD_FROM;
    
    private PDSizeDefinition pdSizeDefinition;

    private PDProductSize pdProductSize;
    
    private PDProductListPerCustomer pdProductListPerCustomer;
    
    private PDCustomerWashPrice pdCustomerWashPrice;
    
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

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
    
}
