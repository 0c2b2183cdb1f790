package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.product.Product;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product>{

    private final DescriptionObjectPDHelper pdDescriptionObject;
    private final DescriptionObjectPDHelper pdLinkDescriptionObject;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void createLink(PreparedStatement stmt, Product product, long sysUserID, String productGroupCode) throws SQLException {
        // The product ID is bound twice, for two separate columns of the link row.
        stmt.setLong(1, product.getID());
        stmt.setLong(2, product.getID());
        stmt.setString(3, product.getCode());
        stmt.setString(4, productGroupCode);
        stmt.setString(5, product.getLegacyProductCode());
        stmt.setLong(6, sysUserID);
        // The timestamp is taken from the application clock, not the database, and the statement
        // is closed here, so the caller must not reuse it.
        stmt.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));

        stmt.executeUpdate();
        stmt.close();
    }

    @Override
    public void store(PreparedStatement stmt, Product obj, long sysUserID) throws Exception {
        Product product = obj;
        // Parameters are bound strictly in column order through this running index; inserting,
        // removing or reordering any set call shifts every later parameter, including the product
        // ID bound last as the WHERE key.
        int index = 1;

        stmt.setString(index++, product.getCode());
        stmt.setInt(index++, product.getPackingSequence());
        stmt.setShort(index++, product.getPackingAmount());
        stmt.setString(index++, product.isActive() ? "Y" : "N");
        stmt.setString(index++, product.isGarmentSet() ? "Y" : "N");
        stmt.setString(index++, product.isPack() ? "Y" : "N");
        stmt.setString(index++, product.isModel() ? "Y" : "N");
        stmt.setString(index++, product.isOccupancyRelated() ? "Y" : "N");
        stmt.setString(index++, product.isSpecialSize() ? "Y" : "N");
        stmt.setFloat(index++, product.getVolumeUnits());
        stmt.setDouble(index++, product.getTheoreticalWeight());
        stmt.setString(index++, product.getLegacyProductCode());
        // Fabric, color, size type, washing process, parent product and registration unit are
        // bound without null checks, so the product must have all of them set or a
        // NullPointerException is thrown.
        stmt.setLong(index++, product.getFabric().getID());
        stmt.setLong(index++, product.getColor().getID());
        if (product.getSupplier() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getSupplier().getID());
        }
        stmt.setLong(index++, product.getSizeType().getID());
        stmt.setLong(index++, product.getWashingProcess().getID());
        if (product.getProductGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getProductGroup().getID());
        }
        if (product.getWeighingCategory() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getWeighingCategory().getID());
        }
        stmt.setLong(index++, product.getParentProduct().getID());
        stmt.setLong(index++, product.getRegistrationUnit().getID());
        stmt.setInt(index++, product.getSoilCountMethod());
        stmt.setString(index++, product.isRecordPassiveStock() ? "Y" : "N");
        stmt.setInt(index++, product.getTypeOfMerchandise());
        stmt.setDouble(index++, product.getMinimumTurnAround());
        stmt.setDouble(index++, product.getAutoReplacement());

        if (product.getShortDescription() == null) {
            stmt.setNull(index++, Types.VARCHAR);
        } else {
            stmt.setString(index++, product.getShortDescription());
        }
	    //last mutated fields
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        stmt.setInt(index++, product.getInvoiceColumn());

        if (product.getRentTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getRentTurnoverGroup().getID());
        }

        if (product.getWashTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getWashTurnoverGroup().getID());
        }

        if (product.getReplacementTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getReplacementTurnoverGroup().getID());
        }

        if (product.getSalesTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getSalesTurnoverGroup().getID());
        }

        if (product.getImage() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getImage().getID());
        }

        stmt.setInt(index++, product.getMaxWashes());
        stmt.setString(index++, product.isUniquePoolItem() ? "Y" : "N");
        stmt.setInt(index++, product.getPutUpType());
        stmt.setInt(index++, product.getExchangeMethod());

        // -999 is the marker for "no EAN" and is written as SQL NULL; any other value, including
        // 0, is stored as a number.
        if (product.getEANNumber()==-999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getEANNumber());
        }

        if (product.getFinishingCode() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getFinishingCode().getID());
        }

        // Same -999 marker as the EAN: it becomes NULL, every other fulfillment group value is
        // stored as is.
        if (product.getFulFillmentGroup() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getFulFillmentGroup());
        }

        stmt.setString(index++, product.isStoreActiveStockLocation() ? "Y" : "N");

        if (product.getMISProduct() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getMISProduct().getID());
        }

        if (product.getIntrastat() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getIntrastat().getID());
        }

        stmt.setString(index++, product.isBenchmarkRelevant() ? "Y" : "N");

        if (product.getLossTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getLossTurnoverGroup().getID());
        }

        stmt.setInt(index++, product.getMaxCartQty());

        if (product.getAdvanceTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getAdvanceTurnoverGroup().getID());
        }

        if (product.getCorrectionsTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getCorrectionsTurnoverGroup().getID());
        }

        stmt.setInt(index++, product.getOptimaFactor());
        if (product.getDefaultResidualValueScheme() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getDefaultResidualValueScheme().getID());
        }

        stmt.setString(index++, product.getABCCode());

        if (product.getDefaultProvisionGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getDefaultProvisionGroup().getID());
        }

        stmt.setTimestamp(index++, product.getExportDate());
        stmt.setDouble(index++, product.getSquareMeters());

        if (product.getWashCOGTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getWashCOGTurnoverGroup().getID());
        }

        stmt.setString(index++, product.isMountingProduct() ? "Y" : "N");
        stmt.setString(index++, product.isShowOnMountingOrder() ? "Y" : "N");
        stmt.setString(index++, product.isShowOnDisMountingOrder() ? "Y" : "N");
        stmt.setString(index++, product.isShowOnPickListRsc() ? "Y" : "N");

        stmt.setString(index++, product.isUseGradeCategoryDefect() ? "Y" : "N");

        if (product.getDefaultQualityGrade() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getDefaultQualityGrade().getID());
        }

        stmt.setInt(index++, product.getPercentageFirstDelivery());

        if (product.getDefaultSalesGrade() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getDefaultSalesGrade().getID());
        }

        if (product.getDefaultMountingGrade() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getDefaultMountingGrade().getID());
        }

        stmt.setInt(index++, product.getDeliverFromOnPickListRSC());
        stmt.setString(index++, product.isAlternativeSizeReservation() ? "Y" : "N");

        stmt.setInt(index++, product.getDeliverFromOnPickListRSCMO());
        stmt.setInt(index++, product.getDeliverFromOnPickListRSCSN());
        stmt.setString(index++, product.isLotNumberRequired() ? "Y" : "N");
        stmt.setInt(index++, product.getOrPackContentsAllowed());
        stmt.setInt(index++, product.getPackType());
        if (product.getTreatmentCheckScheme() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getTreatmentCheckScheme().getID());
        }

        // A null remark is written as a single space, so the column never receives NULL; the
        // length passed must match the string handed to the reader.
        String str = product.getRemark() != null ? product.getRemark().substring(0) : " ";
        stmt.setCharacterStream(index++, new StringReader(str), str.length());
        // The web remark follows the same rule: null becomes one space.
        String strWeb = product.getRemarkForWeb() != null ? product.getRemarkForWeb().substring(0) : " ";
        stmt.setCharacterStream(index++, new StringReader(strWeb), strWeb.length());

        if (product.getProductRanking() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getProductRanking().getID());
        }

        if (product.getDefaultStockroom() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getDefaultStockroom().getID());
        }

        stmt.setString(index++, product.isFixedStockRoom() ? "Y" : "N");

        stmt.setInt(index++, product.getMinQtyToDeliver());
        stmt.setInt(index++, product.getMaxQtyToDeliver());

        if (product.getMrpCode() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getMrpCode().getID());
        }

        if (product.getProductSortGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getProductSortGroup().getID());
        }

        stmt.setInt(index++, product.getPackingGroup());
        stmt.setInt(index++, product.getPackingProductType());
        if (product.getLoanTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getLoanTurnoverGroup().getID());
        }
        stmt.setString(index++, product.isExtraBag() ? "Y" : "N");
        stmt.setInt(index++, product.getMinApprovalQty());

        stmt.setString(index++, product.isSizeBreakDown() ? "Y" : "N");
        // The washes checkpoint is boxed, so null maps to SQL NULL instead of failing on unboxing.
        if (product.getNoOfWashesNoCheckPoint() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setInt(index++, product.getNoOfWashesNoCheckPoint());

        stmt.setString(index++, product.isChargeLossForPool() ? "Y" : "N");

        stmt.setInt(index++, product.getConfirmProductOnPda());
        //gewicht van gehele pack
        stmt.setDouble(index++, product.getTotalPackWeight());
        //volume van gehele pack
        stmt.setDouble(index++, product.getPackVolumeUnits());
        //voorwas groep
        stmt.setInt(index++, product.getAllowPreWash());

        if (product.getRentNotRetTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getRentNotRetTurnoverGroup().getID());
        }
        stmt.setInt(index++, product.getMaximumNumberOfRepairs());
        stmt.setInt(index++, product.getMaterialMaintenanceProtection());
        stmt.setString(index++, product.isCustomGarmentCharge() ? "Y" : "N");
        stmt.setString(index++, product.isCleanRoomBatchPairScan() ? "Y" : "N");
        stmt.setString(index++, product.isDirectDeliveryToBillRelationship() ? "Y" : "N");
        if (product.getFabric2()!=null) {
            stmt.setLong(index++, product.getFabric2().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if (product.getFabric3()!=null) {
            stmt.setLong(index++, product.getFabric3().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setInt(index++, product.getUhfTagged());
        stmt.setString(index++, product.isSalesOnly() ? "Y" : "N");
        stmt.setInt(index++, product.getBulkPackingActiveStockType());
        // The 1/2 encoding here differs from the "Y"/"N" used by the other flags, so this column
        // must not be switched to the Y/N pattern.
        stmt.setDouble(index++, product.getMMPDefaultPercentage());
        stmt.setString(index++, product.isAutoSoil() ? "Y" : "N");
        stmt.setInt(index++, product.getMaterialLossProtection());
        // This check must stay before the allow-ordering flag is bound, because it can change the
        // value that gets written.
        boolean hasRouteAssistantOneOffOrder = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER);
        // Merchandise types 4 and 2 may not be ordered on RA when the one-off order module is
        // active; the product object itself is changed, so the caller sees false afterwards too.
        if (hasRouteAssistantOneOffOrder && (product.getTypeOfMerchandise() == 4 || product.getTypeOfMerchandise() == 2)) {
            product.setAllowOrderingOnRA(false);
        }
        stmt.setString(index++, product.isAllowOrderingOnRA() ? "Y" : "N");
        if (product.getCodeTapePlacement() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getCodeTapePlacement().getID());
        }
        // The 1/2 encoding differs from the "Y"/"N" flags around it, so copying the neighbouring
        // pattern would store values this column does not use.
        stmt.setInt(index++, product.isSuppressOnPackingReports() ? 2 : 1); // Store yes/no according to the 1/2 values in the database.

        //set id
        stmt.setLong(index++, product.getID());


        int rows = 0;
        PreparedStatement stmtLink = null;
        try {
            rows = stmt.executeUpdate();
            // A zero row count means no product row matched the ID, so the update is turned into
            // an SQLException with vendor code 1403 rather than treated as success; the link
            // update and description writes below then never run.
            if (rows == 0)
                throw new java.sql.SQLException(
                        "", "", 1403);
            // The link row is updated only after the product row is confirmed, and the group code
            // is looked up from productgroup inside the SQL, so parameter 2 of storeLink must be a
            // productgroup ID, not a code.
            stmtLink = stmt.getConnection().prepareStatement("update product_link set code = ?, "
                        + "     productgroupcode = (select code from productgroup where productgroup_id = ? ),"
                        + "     SYSTEMUSER_ID = ?,"
                        + "     TIMESTAMP = ? where product_id = ? ");
            storeLink(stmtLink, product, sysUserID);
        } finally {
            if (stmtLink != null) {
                stmtLink.close();
            }
        }

        // store descriptions
        pdDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());
        pdLinkDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());


        // Merchandise type 4 also owns an emblem record; its ID is forced to the product ID, and
        // it is inserted when none exists and updated otherwise.
        if (product.getTypeOfMerchandise() == 4) {
            boolean existsEmblemProductRecord = existsEmblemProductForProduct(product.getID());
            product.getEmblemProduct().setID(product.getID());
            createOrStoreEmblemProduct(Transaction.getConnection(), product.getEmblemProduct(), sysUserID, !existsEmblemProductRecord);
        }

        boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
        if (hasMicross) {
            product.getProductDetailMicross().setID(product.getID());

            // With the module on, the detail record gets the product ID and is updated if it
            // exists, otherwise inserted.
            if (existsProductDetailMicross(Transaction.getConnection(), product.getID())) {
                createOrStoreProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross(), sysUserID, false);
            } else {
                createOrStoreProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross(), sysUserID, true);
            }
        }
    }


    /**
     * Returns true only when a row with this product ID is found; a lookup failure is logged and
     * reported as false, which makes the caller insert a new emblem record.
     */
    private boolean existsEmblemProductForProduct(long productID) {
        try {
            long emblemProductID = HelperService.getIDByCode("EMBLEMPRODUCT", "PRODUCT_ID", "PRODUCT_ID", Long.valueOf(productID));
            return emblemProductID > 0;
        } catch (ServerArchipelException ex) {
            // a missing EmblemProduct record is only logged, not handled as an error
            ExceptionHandlerServer.handleWithLogOnly(ex, "EmblemProduct record not found for Product with ID" + productID);
        }
        return false;

    }


    @Override
    protected void actionsBeforeStorePO(Product obj) throws ServerArchipelException {
        Product product = obj;
        Product oldProduct = getSessionVariable("oldProduct", null);
        try {
            // Without a cached old product one is built from the ID and filled by loadInfo, so the
            // comparisons below always see the database values.
            if (oldProduct == null) {
                oldProduct = new Product(product.getID());
            }

            loadInfo(oldProduct);
            // put old product information in session variable //
            setSessionVariable("oldProduct", oldProduct);

            // Group-dependent data is rebuilt only when the old product had a group and it
            // differs; a product getting its first group triggers nothing here.
            if (oldProduct.getProductGroup() != null && !oldProduct.getProductGroup().equals(product.getProductGroup())) {
                // product has changed productgroup //
                createPgpcAndCustomerActivities(product);

                updateModelsPerProduct(product);
            }
        } catch (UniqueConstrainedException e) {
            // swallow the exception //
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());

        // if TaxDefinition is "US" then we do nothing here.
        if (!isTaxDefinitionUS && product.getTaxGroup() != null) {
            updateTurnoverGroups(product);
        }

        // Only the switch from on to off deletes stock information; switching on keeps nothing to
        // remove.
        if (oldProduct.isRecordPassiveStock() && !product.isRecordPassiveStock()) {
            // RecordPassiveStock will be switched off: remove the stored stock information.
            deleteStockInfo(product.getID());
        }

        // Updates the per-customer prewash settings when the product's prewash option changes
        if (oldProduct.getAllowPreWash() == 0 && product.getAllowPreWash() == 2) {
            pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), false, 1);
        }
        if (oldProduct.getAllowPreWash() == 1 && product.getAllowPreWash() == 2) {
            pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), true, 1);

        }
        if (oldProduct.getAllowPreWash() == 1 && product.getAllowPreWash() == 0) {
            pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), true, 0);
        }
        if (oldProduct.getAllowPreWash() == 2 && product.getAllowPreWash() == 0) {
            pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), false, 0);
        }
    }


}
