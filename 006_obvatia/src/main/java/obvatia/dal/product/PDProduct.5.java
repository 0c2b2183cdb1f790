package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.CodeTapePlacement;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Intrastat;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductCatalogue;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.ProductWashingProcess;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Persistence Delegate for Product
 */
@Repository
public class PDProduct extends PersistenceDelegate<Product> {

    private final BlobPDHelper blobHelper;
    private PDSortAddressProduct pdSortAddressProduct;
    private PDProductSize pdProductSize;
    private PDProductFinishingMethod pdProductFinishingMethod;
    private PDPackContents pdPackContents;
    private PDTaxGroup pdTaxGroup;
    private PDCountry pdCountry;
    private PDDialogFlexFieldHelper<Product> dialogFlexFieldPDHelper;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public int readDataIntoObject(ResultSet rs, Product po, int idx) throws SQLException {
        // Column 1 is never read here; the mapping starts at column 2 and must follow the select's
        // column order exactly. Adding, removing or reordering a column shifts every read after
        // it.
        int index = 2;
        Product product = po;
        product.setCode(rs.getString(index++));
        product.setPackingSequence(rs.getInt(index++));
        product.setPackingAmount(rs.getShort(index++));
        product.setActive("Y".equals(rs.getString(index++)));
        product.setGarmentSet("Y".equals(rs.getString(index++)));
        product.setPack("Y".equals(rs.getString(index++)));
        product.setModel("Y".equals(rs.getString(index++)));
        product.setOccupancyRelated("Y".equals(rs.getString(index++)));
        product.setSpecialSize("Y".equals(rs.getString(index++)));
        product.setVolumeUnits(rs.getFloat(index++));
        product.setTheoreticalWeight(rs.getDouble(index++));
        product.setLegacyProductCode(rs.getString(index++));
        // Fabric, color, size type, washing process, parent product and registration unit are
        // wrapped even when the column is NULL, giving a reference with ID 0 rather than null.
        product.setFabric(new Fabric(rs.getLong(index++)));
        product.setColor(new Color(rs.getLong(index++)));
        long idSupplier = rs.getLong(index++);
        // getLong returns 0 for SQL NULL, so wasNull must be checked right after the read and
        // before the next get call, or the null state belongs to a different column.
        if (rs.wasNull()) {
            product.setSupplier(null);
        } else {
            product.setSupplier(new Supplier(idSupplier));
        }
        product.setSizeType(new SizeType(rs.getLong(index++)));
        product.setWashingProcess(new WashingProcess(rs.getLong(index++)));
        long idProductGroup = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setProductGroup(null);
        } else {
            product.setProductGroup(new ProductGroup(idProductGroup));
        }
        long idWeighingCategory = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setWeighingCategory(null);
        } else {
            product.setWeighingCategory(new WeighingCategory(idWeighingCategory));
        }
        // A product with no parent still gets a parent Product with ID 0 here, so callers cannot
        // test the parent for null to find top-level products.
        product.setParentProduct(new Product(rs.getLong(index++)));
        product.setRegistrationUnit(new RegistrationUnit(rs.getLong(index++)));
        product.setSoilCountMethod(rs.getInt(index++));
        product.setRecordPassiveStock("Y".equals(rs.getString(index++)));
        product.setTypeOfMerchandise(rs.getInt(index++));
        product.setMinimumTurnAround(rs.getDouble(index++));
        product.setAutoReplacement(rs.getDouble(index++));
        product.setShortDescription(rs.getString(index++));
        product.setSystemUserID(rs.getLong(index++));
        product.setTimestamp(rs.getTimestamp(index++));
        product.setInvoiceColumn(rs.getInt(index++));
        long id = rs.getLong(index++);
        // Each turnover group reuses the same local id; the wasNull test must follow its own
        // getLong directly.
        product.setRentTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        id = rs.getLong(index++);
        product.setWashTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        id = rs.getLong(index++);
        product.setReplacementTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        id = rs.getLong(index++);
        product.setSalesTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        id = rs.getLong(index++);
        product.setImage(rs.wasNull() ? null : new Image(id));
        product.setMaxWashes(rs.getInt(index++));
        product.setUniquePoolItem("Y".equals(rs.getString(index++)));
        product.setPutUpType(rs.getInt(index++));
        product.setExchangeMethod(rs.getInt(index++));
        product.setEANNumber(rs.getLong(index++));
        if (rs.wasNull()) {
            // The column is nullable but the setter takes a primitive long, so SQL NULL is stored
            // as -999 and readers must treat -999 as "no EAN", not as a number.
            product.setEANNumber(-999L); //-999L => "empty"
        }
        long id43 = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setFinishingCode(null);
        } else {
            product.setFinishingCode(new FinishingCode(id43));
        }
        product.setFulFillmentGroup(rs.getInt(index++));
        product.setStoreActiveStockLocation("Y".equals(rs.getString(index++)));
        long id46 = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setMISProduct(null);
        } else {
            product.setMISProduct(new MISProduct(id46));
        }
        long id47 = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setIntrastat(null);
        } else {
            product.setIntrastat(new Intrastat(id47));
        }
        product.setBenchmarkRelevant("Y".equals(rs.getString(index++)));
        id = rs.getLong(index++);
        product.setLossTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        product.setMaxCartQty(rs.getInt(index++));
        id = rs.getLong(index++);
        product.setAdvanceTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        id = rs.getLong(index++);
        product.setCorrectionsTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        product.setOptimaFactor(rs.getInt(index++));
        id = rs.getLong(index++);
        product.setDefaultResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(id));
        product.setABCCode(rs.getString(index++));
        long provisionGroupID = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setDefaultProvisionGroup(new ProvisionGroup(provisionGroupID));
        } else {
            product.setDefaultProvisionGroup(null);
        }
        product.setExportDate(rs.getTimestamp(index++));
        product.setSquareMeters(rs.getDouble(index++));
        id = rs.getLong(index++);
        product.setWashCOGTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        product.setMountingProduct("Y".equals(rs.getString(index++)));
        product.setShowOnMountingOrder("Y".equals(rs.getString(index++)));
        product.setShowOnDisMountingOrder("Y".equals(rs.getString(index++)));
        product.setShowOnPickListRsc("Y".equals(rs.getString(index++)));
        product.setUseGradeCategoryDefect("Y".equals(rs.getString(index++)));
        long idGrade = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setDefaultQualityGrade(null);
        } else {
            product.setDefaultQualityGrade(new QualityGrade(idGrade));
        }
        product.setPercentageFirstDelivery(rs.getInt(index++));
        idGrade = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setDefaultSalesGrade(new QualityGrade(idGrade));
        } else {
            product.setDefaultSalesGrade(null);
        }
        idGrade = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setDefaultMountingGrade(new QualityGrade(idGrade));
        } else {
            product.setDefaultMountingGrade(null);
        }
        product.setDeliverFromOnPickListRSC(rs.getInt(index++));
        product.setAlternativeSizeReservation("Y".equals(rs.getString(index++)));
        product.setDeliverFromOnPickListRSCMO(rs.getInt(index++));
        product.setDeliverFromOnPickListRSCSN(rs.getInt(index++));
        product.setLotNumberRequired("Y".equals(rs.getString(index++)));
        product.setOrPackContentsAllowed(rs.getInt(index++));
        product.setPackType(rs.getInt(index++));
        long idTreatmentCheckScheme = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setTreatmentCheckScheme(new TreatmentCheckScheme(idTreatmentCheckScheme));
        } else {
            product.setTreatmentCheckScheme(null);
        }
        // Remark columns are character streams and are read fully through saveReader while the row
        // is current.
        product.setRemark(saveReader(rs.getCharacterStream(index++))); //remark
        product.setRemarkForWeb(saveReader(rs.getCharacterStream(index++))); //remarkForWeb
        long idProdRanking = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setProductRanking(new ProductRanking(idProdRanking));
        } else {
            product.setProductRanking(null);
        }
        // Unlike the other nullable references, a NULL default stockroom leaves whatever the
        // object already held; nothing resets it to null.
        long idDefaultStockroom = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setDefaultStockroom(new StockRoom(idDefaultStockroom));
        }
        product.setFixedStockRoom("Y".equals(rs.getString(index++)));
        int res = rs.getInt(index++);
        if (rs.wasNull()) {
            // NULL minimum and maximum delivery quantities both read as 0, so 0 means "not set" as
            // well as a literal zero.
            product.setMinQtyToDeliver(0);
        } else {
            product.setMinQtyToDeliver(res);
        }
        res = rs.getInt(index++);
        if (rs.wasNull()) {
            product.setMaxQtyToDeliver(0);
        } else {
            product.setMaxQtyToDeliver(res);
        }
        long mrpCodeID = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setMrpCode(null);
        } else {
            product.setMrpCode(new MRPCode(mrpCodeID));
        }
        long productSortGroupID = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setProductSortGroup(null);
        } else {
            product.setProductSortGroup(new ProductSortGroup(productSortGroupID));
        }
        product.setPackingGroup(rs.getInt(index++));
        product.setPackingProductType(rs.getInt(index++));
        long loanTurnoverGroupId = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setLoanTurnoverGroup(null);
        } else {
            product.setLoanTurnoverGroup(new TurnoverGroup(loanTurnoverGroupId));
        }
        product.setExtraBag("Y".equals(rs.getString(index++)));
        product.setMinApprovalQty(rs.getInt(index++));
        product.setSizeBreakDown("Y".equals(rs.getString(index++)));
        int noOfWashesNoCheckPoint = rs.getInt(index++);
        if (rs.wasNull()) {
            // This count keeps NULL distinct from 0, unlike the delivery quantities, so the setter
            // must take an Integer.
            product.setNoOfWashesNoCheckPoint(null);
        } else {
            product.setNoOfWashesNoCheckPoint(noOfWashesNoCheckPoint);
        }
        product.setChargeLossForPool("Y".equals(rs.getString(index++)));
        product.setConfirmProductOnPda(rs.getInt(index++));
        product.setTotalPackWeight(rs.getDouble(index++));
        product.setPackVolumeUnits(rs.getDouble(index++));
        product.setAllowPreWash(rs.getInt(index++));
        long rentNotRetTurnoverGroupId = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setRentNotRetTurnoverGroup(null);
        } else {
            product.setRentNotRetTurnoverGroup(new TurnoverGroup(rentNotRetTurnoverGroupId));
        }
        product.setMaximumNumberOfRepairs(rs.getInt(index++));
        product.setMaterialMaintenanceProtection(rs.getInt(index++));
        product.setCustomGarmentCharge("Y".equals(rs.getString(index++)));
        product.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
        product.setDirectDeliveryToBillRelationship("Y".equals(rs.getString(index++)));
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setFabric2(new Fabric(id));
        } else {
            product.setFabric2(null);
        }
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setFabric3(new Fabric(id));
        } else {
            product.setFabric3(null);
        }
        product.setUhfTagged(rs.getInt(index++));
        product.setSalesOnly("Y".equals(rs.getString(index++)));
        product.setBulkPackingActiveStockType(rs.getInt(index++));
        product.setMMPDefaultPercentage(rs.getDouble(index++));
        product.setAutoSoil("Y".equals(rs.getString(index++)));
        product.setMaterialLossProtection(rs.getInt(index++));
        product.setAllowOrderingOnRA("Y".equals(rs.getString(index++)));
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setCodeTapePlacement(new CodeTapePlacement(id));
        } else {
            product.setCodeTapePlacement(null);
        }
        // Only the value 2 sets the flag; 0, 1, any other number or SQL NULL (read as 0 by getInt)
        // leave it false.
        product.setSuppressOnPackingReports(rs.getInt(index++) == 2);
        // Returns the next unread column index, so a caller can go on reading columns that follow
        // the product's own.
        return index;
    }

    @Override
    public void loadDetails(Product obj) throws ServerArchipelException {
        // The plain load skips the partial supplier product sizes and the finishing method charge.
        loadProductDetails(obj, false);
    }

    public void loadProductDetails(Product obj, boolean loadPartiallySupplierProducts) throws ServerArchipelException {
        loadProductDetails(obj, loadPartiallySupplierProducts, false);
    }

    /**
     * Fills in the references read as bare IDs in readDataIntoObject and loads the child lists,
     * tax groups, blobs and flex fields. References that can be null are checked first; the
     * always-wrapped ones are loaded unconditionally.
     */
    public void loadProductDetails(Product obj, boolean loadPartiallySupplierProducts, boolean loadProductFinishingMethodCharge) throws ServerArchipelException {
        Product product = obj;
        if (product.getProductGroup() != null) {
            genericLoadInfo(product.getProductGroup());
        }
        if (product.getWeighingCategory() != null) {
            genericLoadInfo(product.getWeighingCategory());
        }
        genericLoadInfo(product.getSizeType());
        if (product.getSupplier() != null) {
            genericLoadInfo(product.getSupplier());
        }
        genericLoadInfo(product.getColor());
        genericLoadInfo(product.getFabric());
        if (product.getFinishingCode() != null) {
            genericLoadInfo(product.getFinishingCode());
        }
        genericLoadInfo(product.getWashingProcess());
        genericLoadInfo(product.getRegistrationUnit());

        if (loadPartiallySupplierProducts) {
            // With partial supplier loading the sizes go through pdProductSize with -1 for both ID
            // filters; otherwise all ProductSize rows for the product are loaded generically.
            product.setAllProductSizes(pdProductSize.loadAll(product.getID(), -1L, -1L, false, false, true));
        } else {
            product.setAllProductSizes(genericLoadAll(product.getID(), ProductSize.class));
        }
        product.setAllProductFinishingMethods(pdProductFinishingMethod.loadAll(product.getID(), false, loadProductFinishingMethodCharge, -1L, -1L));

        product.setAllProductWashingProcesses(genericLoadAll(product.getID(), ProductWashingProcess.class));
        // Pack contents are loaded by pack type, so the pack type from the row must already be
        // set.
        product.setAllPackContents(pdPackContents.loadAllPackContents(product.getID(), null, product.getPackType()));
        product.setAllProductCatalog(genericLoadAll(product.getID(), ProductCatalogue.class));

        // With US tax definition the taxable country comes from the current business unit's plant,
        // which needs a session with a current business unit; otherwise the default taxable
        // country is used.
        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
        Country country = null;
        if (isTaxDefinitionUS) {
            long countryId = pdCountry.getCountryIdForPlant(getSession().getCurrentBusinessUnit().getPlant().getID());
            country = pdCountry.getTaxableCountry(countryId, false);
        } else {
            country = pdCountry.getTaxableCountry();
        }

        // When a taxable country is found only its tax row is loaded; with a null country every
        // country with DEFINETAX = 'Y' is loaded. The ID is a long, so concatenating it adds only
        // digits to the SQL.
        product.setTaxGroups(pdTaxGroup.loadRelatedTaxGroups("select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, PRODUCTTAX.TAXGROUP_ID, "
                + "       TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, PRODUCTTAX.TIMESTAMP "
                + "from PRODUCTTAX left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, COUNTRY "
                + "where PRODUCT_ID = ? and PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and COUNTRY.DEFINETAX = 'Y' "
                + (country != null ? " AND PRODUCTTAX.COUNTRY_ID = " + country.getID() : "") //only load tax for the taxable countries
                + "order by COUNTRY.CODE", product.getID()
        ));
        product.setAllModificationGroups(loadAllModificationGroups(product.getID()));

        if (product.getIntrastat() != null) {
            genericLoadInfo(product.getIntrastat());
        }

        boolean hasAmtSort = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);
        if (hasAmtSort) {
            // The sort address is fetched only when the AMTSORT module is present; without it the
            // field keeps its existing value.
            product.setSortAddress(pdSortAddressProduct.getSortAddress(product.getID()));
        }

        if (product.getDefaultResidualValueScheme() != null) {
            genericLoadInfo(product.getDefaultResidualValueScheme());
        }
        boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
        // The provision group details need both the BDE module and a group on the product.
        if (hasBDE && product.getDefaultProvisionGroup() != null) {
            genericLoadInfo(product.getDefaultProvisionGroup());
        }
        if (product.getDefaultQualityGrade() != null) {
            genericLoadInfo(product.getDefaultQualityGrade());
        }
        if (product.getDefaultSalesGrade() != null) {
            genericLoadInfo(product.getDefaultSalesGrade());
        }
        if (product.getDefaultMountingGrade() != null) {
            genericLoadInfo(product.getDefaultMountingGrade());
        }
        
        // The session copy of the product is given the same OR pack and info objects as the loaded
        // product, so both refer to one instance. If a blob branch or the OR pack branch runs with
        // no "oldProduct" in the session, the call on it throws.
        Product oldProduct = getSessionVariable("oldProduct", null);
        // pack types 2 and 3 carry an OR pack
        if (product.getPackType() == 2 || product.getPackType() == 3) {
            ProductORPack productORPack = new ProductORPack(product.getID());
            // A missing OR pack row is tolerated: any exception, including one from the oldProduct
            // call, is swallowed, and the product may then already hold the pack while the session
            // copy does not.
            try {
                genericLoadInfo(productORPack);
                product.setProductORPack(productORPack);
                oldProduct.setProductORPack(productORPack);
            } catch (Exception ex) {
                // do nothing. Tolerate the absence of Product/ORPack
            }
        }
        if (product.getProductInfo() != null) {
            // Each info kind has its own blob slot number: 0 info, 1 technical sketches, 2
            // certificates, 3 data sheet intern, 4 data sheet extern, 5 internal measurement
            // table, 6 miscellaneous. Keep these numbers paired with their getters.
            byte[] buffer = blobHelper.loadInfo(product.getID(), 0);
            // A null buffer means no stored blob; the info object keeps its current content but is
            // still shared with the session copy.
            if (buffer != null) {
                product.getProductInfo().setInfo(buffer);
            }
            oldProduct.setProductInfo(product.getProductInfo());
        }
        if (product.getProdInfoCertificates() != null) {
            byte[] buffer = blobHelper.loadInfo(product.getID(), 2);
            if (buffer != null) {
                product.getProdInfoCertificates().setInfo(buffer);
            }
            oldProduct.setProdInfoCertificates(product.getProdInfoCertificates());
        }
        if (product.getProdInfoInternalMeasurementTable() != null) {
            byte[] buffer = blobHelper.loadInfo(product.getID(), 5);
            if (buffer != null) {
                product.getProdInfoInternalMeasurementTable().setInfo(buffer);
            }
            oldProduct.setProdInfoInternalMeasurementTable(product.getProdInfoInternalMeasurementTable());
        }
        if (product.getProdInfoMiscellaneous() != null) {
            byte[] buffer = blobHelper.loadInfo(product.getID(), 6);
            if (buffer != null) {
                product.getProdInfoMiscellaneous().setInfo(buffer);
            }
            oldProduct.setProdInfoMiscellaneous(product.getProdInfoMiscellaneous());
        }
        if (product.getProdInfoProductDataSheetExtern() != null) {
            byte[] buffer = blobHelper.loadInfo(product.getID(), 4);
            if (buffer != null) {
                product.getProdInfoProductDataSheetExtern().setInfo(buffer);
            }
            oldProduct.setProdInfoProductDataSheetExtern(product.getProdInfoProductDataSheetExtern());
        }
        if (product.getProdInfoProductDataSheetIntern() != null) {
            byte[] buffer = blobHelper.loadInfo(product.getID(), 3);
            if (buffer != null) {
                product.getProdInfoProductDataSheetIntern().setInfo(buffer);
            }
            oldProduct.setProdInfoProductDataSheetIntern(product.getProdInfoProductDataSheetIntern());
        }
        if (product.getProdInfoTechnicalSketches() != null) {
            byte[] buffer = blobHelper.loadInfo(product.getID(), 1);
            if (buffer != null) {
                product.getProdInfoTechnicalSketches().setInfo(buffer);
            }
            oldProduct.setProdInfoTechnicalSketches(product.getProdInfoTechnicalSketches());
        }
        // Flex fields are loaded last under the "Product" key, after all other details are in
        // place.
        dialogFlexFieldPDHelper.loadFlexFields(product, "Product");
    }

    /**
     * Delegates to the two-argument overload with true.
     */
    public ArrayList<ProductModificationGroup> loadAllModificationGroups(long productID) throws ServerArchipelException {
        return loadAllModificationGroups(productID, true);
    }

}
