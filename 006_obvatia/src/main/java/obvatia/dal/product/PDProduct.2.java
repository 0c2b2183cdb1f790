package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.billing.bm6.PDProductBM6;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    final private DescriptionObjectPDHelper pdDescriptionObject;
    final private DescriptionObjectPDHelper pdLinkDescriptionObject; 
    final private BlobPDHelper blobHelper;

    private PDSortAddressProduct pdSortAddressProduct;

    private PDTaxGroup pdTaxGroup;
    private PDProductBM6 pdProductBM6;
    private PDDialogFlexFieldHelper<Product> dialogFlexFieldPDHelper;    
    
    @Override
    public long create(PreparedStatement stmt, Product product, long sysUserID) throws Exception {
    	int idx = 1;
        long id = 0;
        {
	        // The ID is drawn from the PRODUCT sequence before any column is bound, because it is
	        // both the first column and, for non-model products, the parent product column.
	        id = getTableNextID(Transaction.getConnection(), "PRODUCT");
	        product.setID(id);
        }

        stmt.setLong(idx++, product.getID());
        stmt.setString(idx++, product.getCode());                               // Code
        stmt.setInt(idx++, product.getPackingSequence());                      // Packing_Sequence
        stmt.setShort(idx++, product.getPackingAmount());                       // Packing Amount
        stmt.setString(idx++, product.isActive() ? "Y" : "N");                  // Active
        stmt.setString(idx++, product.isGarmentSet() ? "Y" : "N");              // Is Garment Set
        stmt.setString(idx++, product.isPack() ? "Y" : "N");                    // Is pack
        stmt.setString(idx++, product.isModel() ? "Y" : "N");                   // Is product model or not
        stmt.setString(idx++, product.isOccupancyRelated() ? "Y" : "N");        // Is occupancy related or not
        stmt.setString(idx++, product.isSpecialSize() ? "Y" : "N");             // Is special size or not
        stmt.setFloat(idx++, product.getVolumeUnits());                         // VolumeUnits
        stmt.setDouble(idx++, product.getTheoreticalWeight());                  // Theoretical Weight
        stmt.setString(idx++, product.getLegacyProductCode());                  // Legacy Product Code

        stmt.setLong(idx++, product.getFabric().getID());     // Fabric

        stmt.setLong(idx++, product.getColor().getID());                        // Color

        if (product.getSupplier() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getSupplier().getID());     // Supplier

        stmt.setLong(idx++, product.getSizeType().getID());                     // SizeType
        stmt.setLong(idx++, product.getWashingProcess().getID());               // Washing Process
        if (product.getProductGroup() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getProductGroup().getID());             // Product Group

        if (product.getWeighingCategory() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getWeighingCategory().getID());             // WeighingCategory
            
        // A product that is not a model is stored as its own parent. A model must carry a non-null
        // parent product, or getParentProduct().getID() throws.
        if (!product.isModel())
            stmt.setLong(idx++, product.getID());                               // ParentProduct
        else
            stmt.setLong(idx++, product.getParentProduct().getID());            // ParentProduct

        stmt.setLong(idx++, product.getRegistrationUnit().getID());             // Registration Unit
        stmt.setInt(idx++, product.getSoilCountMethod());                       // SoilCountMethod
        stmt.setString(idx++, product.isRecordPassiveStock() ? "Y" : "N");      // Record Passive Stock
        stmt.setInt(idx++, product.getTypeOfMerchandise());                     // Type of Merchandise
        stmt.setDouble(idx++, product.getMinimumTurnAround());                  // Minimum Turnaround

        stmt.setDouble(idx++, product.getAutoReplacement());                    // Auto Replacement


        if (product.getShortDescription() == null)
            stmt.setNull(idx++, Types.VARCHAR);
        else
            stmt.setString(idx++, product.getShortDescription());               // ShortDescription

        stmt.setLong(idx++, sysUserID);                                         // systemuser_id
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));       // timestamp
        stmt.setInt(idx++, product.getInvoiceColumn());                         // invoice_column
        
        if (product.getRentTurnoverGroup() == null)                             // rent_turnover_id
            stmt.setNull(idx++, Types.NUMERIC);
        else	
            stmt.setLong(idx++, product.getRentTurnoverGroup().getID());         
                
        if (product.getWashTurnoverGroup() == null)                             // wash_turnover_id
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getWashTurnoverGroup().getID());
                
        if (product.getReplacementTurnoverGroup() == null)                      // replacement_turnover_id
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getReplacementTurnoverGroup().getID());

        if (product.getSalesTurnoverGroup() == null)                            // sales_turnover_id
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getSalesTurnoverGroup().getID());       

        if (product.getImage() == null)                                         // image_id
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getImage().getID());                    
                
        stmt.setInt(idx++, product.getMaxWashes());                             // max_washes
        stmt.setString(idx++, product.isUniquePoolItem() ? "Y" : "N");          // Used in Pool
        stmt.setInt(idx++, product.getPutUpType());                             // Putup type
        stmt.setInt(idx++, product.getExchangeMethod());                        // Exchange method
        // -999 is the sentinel for "no EAN number" and is stored as NULL, not as the number.
        if (product.getEANNumber() == -999)                                     // EAN number
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getEANNumber());
                
        if (product.getFinishingCode() == null)                                 // finishing id
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getFinishingCode().getID());
                
        // As with the EAN number, -999 marks "no fulfillment group" and becomes NULL.
        if (product.getFulFillmentGroup() == -999)                              // fulfillment_group
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getFulFillmentGroup());        
        
        stmt.setString(idx++, product.isStoreActiveStockLocation() ? "Y" : "N");		// StoreToActiveStockLocation
        
        if (product.getMISProduct() == null)                              		// MISProduct
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getMISProduct().getID());

        if (product.getIntrastat() == null)                                     // Intrastat_id
            stmt.setNull(idx++, Types.NUMERIC);
        else
        stmt.setLong(idx++, product.getIntrastat().getID());

        stmt.setString(idx++, product.isBenchmarkRelevant() ? "Y" : "N");        // BenchmarkRelevant

        if (product.getLossTurnoverGroup() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getLossTurnoverGroup().getID());

        stmt.setInt(idx++, product.getMaxCartQty());
        
        {
        	if (product.getAdvanceTurnoverGroup() == null)
                stmt.setNull(idx++, Types.NUMERIC);
            else
                stmt.setLong(idx++, product.getAdvanceTurnoverGroup().getID());
        }
        

        if (product.getCorrectionsTurnoverGroup() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getCorrectionsTurnoverGroup().getID());

        stmt.setInt(idx++, product.getOptimaFactor());

        if (product.getDefaultResidualValueScheme() == null)	
        	stmt.setNull(idx++, Types.NUMERIC);
        else
        	stmt.setLong(idx++, product.getDefaultResidualValueScheme().getID());

        stmt.setString(idx++, product.getABCCode());

        if (product.getDefaultProvisionGroup() == null)		
        	stmt.setNull(idx++, Types.NUMERIC);
        else
        	stmt.setLong(idx++, product.getDefaultProvisionGroup().getID());

        stmt.setTimestamp(idx++, product.getExportDate());

        stmt.setDouble(idx++, product.getSquareMeters());

        if (product.getWashCOGTurnoverGroup() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getWashCOGTurnoverGroup().getID());

        stmt.setString(idx++, product.isMountingProduct() ? "Y" : "N");   
        stmt.setString(idx++, product.isShowOnMountingOrder() ? "Y" : "N"); 
        stmt.setString(idx++, product.isShowOnDisMountingOrder() ? "Y" : "N"); 
        
        stmt.setString(idx++, product.isShowOnPickListRsc() ? "Y" : "N");

        stmt.setString(idx++, product.isUseGradeCategoryDefect() ? "Y" : "N");

        if (product.getDefaultQualityGrade() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getDefaultQualityGrade().getID());

        stmt.setInt(idx++, product.getPercentageFirstDelivery());

        if (product.getDefaultSalesGrade() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getDefaultSalesGrade().getID());

        if (product.getDefaultMountingGrade() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getDefaultMountingGrade().getID());

		stmt.setInt(idx++, product.getDeliverFromOnPickListRSC());

		stmt.setString(idx++, product.isAlternativeSizeReservation() ? "Y" : "N");

		stmt.setInt(idx++, product.getDeliverFromOnPickListRSCMO());
		stmt.setInt(idx++, product.getDeliverFromOnPickListRSCSN());

		stmt.setString(idx++, product.isLotNumberRequired() ? "Y" : "N");

		stmt.setInt(idx++, product.getOrPackContentsAllowed());
		stmt.setInt(idx++, product.getPackType());

		if (product.getTreatmentCheckScheme() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, product.getTreatmentCheckScheme().getID());

		// A single space is stored when there is no remark
		String str = product.getRemark() != null ? product.getRemark().substring(0) : " ";
		stmt.setCharacterStream(idx++, new StringReader(str), str.length());

		// Same rule as the remark: null becomes a single space.
		String strWeb = product.getRemarkForWeb() != null ? product.getRemarkForWeb().substring(0) : " ";
		stmt.setCharacterStream(idx++, new StringReader(strWeb), strWeb.length());

		if (product.getProductRanking() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, product.getProductRanking().getID());

		if (product.getDefaultStockroom() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, product.getDefaultStockroom().getID());

		stmt.setString(idx++, product.isFixedStockRoom() ? "Y" : "N");

		stmt.setInt(idx++, product.getMinQtyToDeliver());
		stmt.setInt(idx++, product.getMaxQtyToDeliver());

        if (product.getMrpCode() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getMrpCode().getID());

		if( product.getProductSortGroup() == null )
			stmt.setNull( idx++, Types.NUMERIC );
		else
			stmt.setLong( idx++, product.getProductSortGroup().getID() );

		stmt.setInt( idx++, product.getPackingGroup() );
		stmt.setInt( idx++, product.getPackingProductType() );

		//
		// Turnover Loan Group
		//
		if (product.getLoanTurnoverGroup() == null) {
			stmt.setNull( idx++, Types.NUMERIC );
		} else {
			stmt.setLong( idx++, product.getLoanTurnoverGroup().getID() );
		}

		stmt.setString( idx++, product.isExtraBag() ? "Y" : "N" );
		
		{
			stmt.setInt( idx++, product.getMinApprovalQty());
		}

		stmt.setString( idx++, product.isSizeBreakDown() ? "Y" : "N" );

		//
		// no of washes without check point
		//
		if( product.getNoOfWashesNoCheckPoint() == null ) {
			stmt.setNull( idx++, Types.NUMERIC );
		} else {
			// The Integer is narrowed to int before binding, so only values within int range are
			// stored as given.
			stmt.setLong( idx++, product.getNoOfWashesNoCheckPoint().intValue() );
		}

    stmt.setString( idx++, product.isChargeLossForPool() ? "Y" : "N" );

    // Default value should be 2
    stmt.setInt(idx++, product.getConfirmProductOnPda() == 0 ? 2 : product.getConfirmProductOnPda());
    stmt.setDouble(idx++, product.getTotalPackWeight());
    
    // Volume of packs
    stmt.setDouble(idx++, product.getPackVolumeUnits());
    
    stmt.setInt(idx++, product.getAllowPreWash());
        
    if(product.getRentNotRetTurnoverGroup() == null)
    	stmt.setNull(idx++, Types.NUMERIC);
    else
    	stmt.setLong(idx++, product.getRentNotRetTurnoverGroup().getID());
    
    stmt.setInt(idx++, product.getMaximumNumberOfRepairs());
    
    stmt.setInt(idx++, product.getMaterialMaintenanceProtection());
    
    stmt.setString( idx++, product.isCustomGarmentCharge() ? "Y" : "N" );
    
    stmt.setString( idx++, product.isCleanRoomBatchPairScan() ? "Y" : "N" );
    stmt.setString( idx++, product.isDirectDeliveryToBillRelationship() ? "Y" : "N" );

    if (product.getFabric2() != null) {
		stmt.setLong( idx++, product.getFabric2().getID() );
	} else {
		stmt.setNull( idx++, Types.NUMERIC );
	}
    
    if (product.getFabric3() != null) {
		stmt.setLong( idx++, product.getFabric3().getID() );
	} else {
		stmt.setNull( idx++, Types.NUMERIC );
	}
    
    stmt.setInt(idx++, product.getUhfTagged());
    stmt.setString(idx++, product.isSalesOnly() ? "Y" : "N");
    stmt.setInt(idx++, product.getBulkPackingActiveStockType());
    stmt.setDouble(idx++, product.getMMPDefaultPercentage());
    stmt.setString( idx++, product.isAutoSoil() ? "Y" : "N" );
    stmt.setInt(idx++, product.getMaterialLossProtection());
    
    // With the one-off ordering module active, merchandise types 4 and 2 can never be ordered on
    // RA. This also changes the Product object itself, not only the stored column, so callers see
    // the flag as false afterwards.
    boolean hasRouteAssistantOneOffOrdering = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER);
    if(hasRouteAssistantOneOffOrdering && ( product.getTypeOfMerchandise() == 4 || product.getTypeOfMerchandise() == 2)){
    	product.setAllowOrderingOnRA(false);
    }
    
    stmt.setString( idx++, product.isAllowOrderingOnRA() ? "Y" : "N" );
    
    if (product.getCodeTapePlacement() == null)
        stmt.setNull(idx++, Types.NUMERIC);
    else
        stmt.setLong(idx++, product.getCodeTapePlacement().getID());
    
    // Last column: 2 when suppressed on packing reports, 1 otherwise
    stmt.setInt( idx, product.isSuppressOnPackingReports() ? 2 : 1 );
    
    // Everything below relies on the product row existing, so the dependent records are only
    // written after this insert.
    stmt.execute();
    
    long productID = id;
    
    // Get the ID of the product to use it in the create/ update

    // Link table entry
    createLink(Transaction.getConnection(), product, sysUserID);

    // Descriptions are stored twice under the same product ID, once through each helper, with
    // identical inputs.
    pdDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());
    pdLinkDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());

    // Emblem products are stored after the product, under the product's ID
    if (product.getTypeOfMerchandise() == 4) {
    	//There is already a one-one relation
    	product.getEmblemProduct().setID(product.getID());
    	createOrStoreEmblemProduct(Transaction.getConnection(), product.getEmblemProduct(), sysUserID, true);
    }

    // Create a ProductDetailMicross for each created product, but only if the Micross module is installed
    boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
    if(hasMicross){
    	// With Micross installed every product gets a detail record; an empty one is created when
    	// none was supplied, again keyed by the product ID.
    	if(product.getProductDetailMicross() == null)
    		product.setProductDetailMicross(new ProductDetailMicross());
    	
    	product.getProductDetailMicross().setID(product.getID());
    	createOrStoreProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross(), sysUserID, true);
    }
    // productID is the ID assigned before the insert, not one read back from the database.
    return productID;
}

    /**
     * Runs after the product row exists and writes the child records, all keyed by the product ID.
     * The cast is redundant because obj is already a Product.
     */
    @Override
	protected void actionsAfterCreatePO( Product obj ) throws ServerArchipelException {
    	Product product = ( Product )obj;

		//Sizes
		genericStoreAll( product.getID(), product.getAllProductSizes() );
		//Finishing methods
		genericStoreAll( product.getID(), product.getAllProductFinishingMethods() );
		//Washingprocesses
		genericStoreAll( product.getID(), product.getAllProductWashingProcesses() );
		//Packcontents
		genericStoreAll( product.getID(), product.getAllPackContents() );

		// Tax groups are inserted per country for this product.
		pdTaxGroup.updateRelatedTaxGroups("insert into PRODUCTTAX(PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)", product.getID(), product.getTaxGroups(), false);

		//Modification Groups
		storeAllModificationGroups( product.getID(), product.getAllModificationGroups() );

		//
		// Sort Addresses
		// 
		boolean hasAmtSort = false;
		
		hasAmtSort = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);
		
		// Sort addresses are only stored when the AMT sort module is present; otherwise they are
		// ignored.
		if (hasAmtSort) {
			pdSortAddressProduct.storeSortAddress(product.getID(), product.getSortAddress());
		}

		// Only pack type 2 has an OR-pack record, and it reuses the product's ID.
		if (product.getPackType() == 2 && product.getProductORPack() != null) {
			product.getProductORPack().setID(product.getID());
			genericCreate(product.getProductORPack());
		}

		if (product.getPlantsProductSetting() != null && !product.getPlantsProductSetting().isEmpty()) {
			// Plant settings are created as they are; their IDs are not set here from the product.
			Iterator it = product.getPlantsProductSetting().iterator();
			
			while (it.hasNext()) {
				PlantProductSettings pps = (PlantProductSettings)it.next();
				genericCreate(pps);
			}
		}

		genericStoreAll(product.getID(), product.getAllProductCatalog());

		// Each product info kind below is stored with the product's ID and its blob under its own
		// fixed slot number (0 to 6); the slot numbers must stay distinct per kind. Every kind has
		// its own try block, so its exceptions go to the server handler one by one.
		if (product.getProductInfo() != null) {
			product.getProductInfo().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProductInfo(), this.getSysUserID(), true);
				blobHelper.storeBlob(product.getID(), product.getProductInfo().getInfo(), 0);
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( ( Exception ) e );
			}
		}

		if( product.getProdInfoCertificates() != null ) {
			product.getProdInfoCertificates().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoCertificates(), this.getSysUserID(), true);
				blobHelper.storeBlob( product.getID(), product.getProdInfoCertificates().getInfo(), 2 );
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( ( Exception ) e );
			}
		}

		if( product.getProdInfoInternalMeasurementTable() != null ) {
			product.getProdInfoInternalMeasurementTable().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoInternalMeasurementTable(), this.getSysUserID(), true);
				blobHelper.storeBlob( product.getID(), product.getProdInfoInternalMeasurementTable().getInfo(), 5 );
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( ( Exception ) e );
			}
		}

		if( product.getProdInfoMiscellaneous() != null ) {
			product.getProdInfoMiscellaneous().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoMiscellaneous(), this.getSysUserID(), true);
				blobHelper.storeBlob( product.getID(), product.getProdInfoMiscellaneous().getInfo(), 6 );
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( ( Exception ) e );
			}
		}

		if( product.getProdInfoProductDataSheetExtern() != null ) {
			product.getProdInfoProductDataSheetExtern().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoProductDataSheetExtern(), this.getSysUserID(), true);
				blobHelper.storeBlob( product.getID(), product.getProdInfoProductDataSheetExtern().getInfo(), 4 );
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( ( Exception ) e );
			}
		}

		if( product.getProdInfoProductDataSheetIntern() != null ) {
			product.getProdInfoProductDataSheetIntern().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoProductDataSheetIntern(), this.getSysUserID(), true);
				blobHelper.storeBlob( product.getID(), product.getProdInfoProductDataSheetIntern().getInfo(), 3 );
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( ( Exception ) e );
			}
		}

		if( product.getProdInfoTechnicalSketches() != null ) {
			product.getProdInfoTechnicalSketches().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoTechnicalSketches(), this.getSysUserID(), true);
				blobHelper.storeBlob( product.getID(), product.getProdInfoTechnicalSketches().getInfo(), 1 );
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( ( Exception ) e );
			}
		}

		// Flex fields are stored under the entity name "Product".
		dialogFlexFieldPDHelper.storeFlexFields(obj, "Product");

		//My Uniform Assistant Image
		storeMUAProductImage(product);

		// The unique item service and BM6 data are each only written when their module is present,
		// which the two helpers below check.
		createUniqueItemServiceInfo(product);

		createOrStoreProductBM6(product);
	}

	private void createOrStoreProductBM6(Product product)
			throws ServerArchipelException {
		// Both the billing method 6 module and a non-null BM6 object are required; the BM6 record
		// shares the product's ID.
		if(hasBillingMethod6() && product.getProductBM6() != null){
			product.getProductBM6().setID( product.getID() );
			pdProductBM6.createOrStoreProductBM6(product.getProductBM6());
		}
	}

	private boolean hasBillingMethod6() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
	}
	
	/**
	 * Stored with genericStore rather than genericCreate, under the product's ID.
	 */
	private void storeMUAProductImage(Product product) throws ServerArchipelException {
		if (product.getMyUniformAssistantImage() != null) {
			product.getMyUniformAssistantImage().setID( product.getID() );
			genericStore( product.getMyUniformAssistantImage() );
		}
	}
	
	private void createUniqueItemServiceInfo(Product product) throws ServerArchipelException {
		// Needs both the unique item service module and a non-null service object; either one
		// missing means no record.
		if (hasUniqueItemServiceModule())
			if (product.getUniqueItemService() != null) {
				product.getUniqueItemService().setID( product.getID() );
				genericCreate( product.getUniqueItemService() );
			}
	}

	/**
	 * Convenience overload using the current transaction connection and the delegate's own system
	 * user.
	 */
	public void createLink(Product product)  throws ServerArchipelException {
		createLink(Transaction.getConnection(), product, getSysUserID());
	}

	/**
	 * Writes the product_link row, which carries the code of the product's group. The product must
	 * have a product group.
	 */
	public void createLink( Connection con, Product product, long sysUserID ) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement( "select code from productgroup where productgroup_id = ?" );
			stmt.setLong( 1, product.getProductGroup().getID() );
			rs = stmt.executeQuery();

			// A product group ID with no matching row raises ExhaustedResultSetException, which
			// reaches the handler in the catch below.
			if( !rs.next() ) {
				throw new ExhaustedResultSetException( getResourceBundle().getString( "No_data_found" ) );
			}

			final String productGroupCode = rs.getString( 1 );
			// The lookup statement is closed before the variable is reused for the insert; the
			// finally block only closes whatever stmt and rs refer to at the end.
			stmt.close();
			rs.close();

			// create the productlink record
			stmt = con.prepareStatement( "insert into product_link ( " +
					"\t\t\tproduct_link_id, " +
					"\t\t\tproduct_id, " +
					"\t\t\tcode, " +
					"     productgroupcode, " +
					"\t\t\tlegacyproductcode, " +
					"\t\t\tsystemuser_id, " +
					"\t\t\ttimestamp) " +
					"values ( ?, ?, ?, ?, ?, ?, ?) " );

			// Binding and executing the insert are done by the four-argument overload, which
			// receives the looked-up group code.
			createLink(stmt, product, sysUserID, productGroupCode);

		} catch(Exception e) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( rs, stmt );
		}
	}
    
}
