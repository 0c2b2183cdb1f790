package obvatia.bl.product;

import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.CustomerProductContractModel;
import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItemFabricCharge;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.product.DTOProductConversion;
import obvatia.dto.product.DTOProductSearchCriteria;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.dto.ra.ProductSizeDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The purpose of this interface is to define all business functions exposed by the Product Manager. Any class that implements this
 * interface should be able to deploy all types of Product management services contained within the boundaries of the framework.
 * 
 */
public interface IProductMgr extends IGenericManager {

    /**
     * Returns a raw ArrayList, so callers must cast each element themselves; the element type is
     * not fixed by this signature.
     */
    public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(long customerId, boolean inactive) throws ServerArchipelException;

    public ArrayList getAllProductsPerCustomer(DTOProductSearchCriteria productSearchCriteria) throws ServerArchipelException;

    public ArrayList getAllProductsPerCustomer(long customerId, long plantId, boolean filterActivePlpcOnly, boolean limitOnCustAccess,
            ArrayList availableProdGrps) throws ServerArchipelException;

    /**
     * This overload differs from the other four-plus-argument overloads by taking a leading
     * orgType and a trailing long, so its position in the argument list is what selects it.
     */
    public ArrayList getAllProductsPerCustomer(long orgType, long customerId, long plantId, boolean filterActivePlpcOnly, boolean limitOnCustAccess,
            long linkWeighingCategoryId) throws ServerArchipelException;

    public ArrayList getAllProductsPerCustomerForStock(long customerId, long plantId, boolean filterActivePlpcOnly) throws ServerArchipelException;

    /**
     * The Boolean here is boxed, unlike the boolean in the other overloads, so a caller may pass
     * null for it; how null is treated is up to the implementation.
     */
    public ArrayList getAllProductsPerCustomer(long customerId, long plantId, Boolean filterActivePlpcOnly,
            ArrayList availableProductGroups, ArrayList availableDeliveryPoints, String productGroupFilter) throws ServerArchipelException;

    public ArrayList getAllLinkWeighingCategorys(SelectionCriteria selectionCriteria) throws ServerArchipelException;

    public boolean hasModels(long pProductID) throws ServerArchipelException;

    public PersistentObject getProduct(long pProductID) throws ServerArchipelException;

    public PersistentObject getProduct(long pProductID, boolean isLogicalNameUppercase) throws ServerArchipelException;

    public PersistentObject getProductComplete(long pProductID, boolean isLogicalNameUppercase) throws ServerArchipelException;

    PersistentObject getProductInfo(long pProductID) throws ServerArchipelException;

    public long addProduct(PersistentObject product) throws ServerArchipelException;

    public void updateProduct(PersistentObject product) throws ServerArchipelException;

    public void deleteProduct(long pProductID) throws ServerArchipelException;

    public ArrayList getAllProductsMinimalInfo(SelectionCriteria criteria) throws ServerArchipelException;
    
    public ArrayList getAllProductsTurnoverGroups(SelectionCriteria criteria) throws ServerArchipelException;

    public ArrayList getAllProductsOrModels(SelectionCriteria selCriteria, long orgUnitId) throws ServerArchipelException;

    public boolean isProductAPackContent(long productId) throws ServerArchipelException;

    public ArrayList getPackContentsWithNoPLPC(long packId, long customerId) throws ServerArchipelException;

    public int getTypeOfMerchandiseFromPLPC(long plcId) throws ServerArchipelException;

    public PersistentObject getInternalProcessingBusinessUnitForProduct(long pProductId, long pPlantId, long pCustomerId) 
        throws ServerArchipelException;

    /**
     * This overload and the next both take four arguments; they are told apart only by the third,
     * which is a boolean here and a byte in the next one.
     */
    PersistentObject getInvoiceBusinessUnitForProduct(long pProductId, long pPlantId, boolean inactiveAlso, Boolean allowAggregatedFlag)
            throws ServerArchipelException;

    /**
     * Passing a byte as the third argument selects this overload. A boolean selects the previous
     * one.
     */
    PersistentObject getInvoiceBusinessUnitForProduct(long pProductId, long planDeliveryPointId, byte orgUnitType,
            Boolean allowAggregateProfilesFlag) throws ServerArchipelException;

    public List getAllSizeDefinitionsForProduct(long pProductID) throws ServerArchipelException;

    public ArrayList getAllSizeDefinitionsForProductWithoutStar(long productID) throws ServerArchipelException;

    public ArrayList getAllProductSizesInPriceListPerCustomer(long plpcID, long generalPriceListId, long productID) throws ServerArchipelException;

    public ArrayList getAllSizeDefinitionsForSizeType(long sizeTypeID, boolean withoutStar, long productID) throws ServerArchipelException;

    public ArrayList getAllSizeDefForProductPerSupplierNoStar(long product_ID, long supplier_id) throws ServerArchipelException;

    public PersistentObject getSizeType(long pSizeTypeID) throws ServerArchipelException;

    public long addSizeType(PersistentObject sizeType) throws ServerArchipelException;

    public void updateSizeType(PersistentObject sizeType) throws ServerArchipelException;

    public void deleteSizeType(long sizetype_ID) throws ServerArchipelException;
    
    public Collection getAllSizeTypes(SelectionCriteria selectionCriteria) throws ServerArchipelException;

    public boolean existsProductFinishingMethod(long id_product, long id_finishingmethod) throws ServerArchipelException;

    public boolean existsProductSize(long pProductID, long pSizeDefinitionID) throws ServerArchipelException;

    public List getAllFinishingMethodsForProduct(long pProductID) throws ServerArchipelException;

    public ArrayList getAllFinishingMethodsForProductWithoutSpecialCharge(long pProductID) throws ServerArchipelException;

    ArrayList getAllProductFinMethWithoutSpChInPriceListPerCustomer(long plpcID, long generalPriceListId, long productID) throws ServerArchipelException;

    public long addPackContents(PersistentObject pPackContents) throws ServerArchipelException;

    public void updatePackContents(PersistentObject pPackContents) throws ServerArchipelException;

    public void deletePackContents(long pPackContentsID) throws ServerArchipelException;

    void updateProductFinishingMethods(long productID, ArrayList finishingMethods) throws ServerArchipelException;

    void deleteProductFinishingMethod(long productId, long finishingMethodId) throws ServerArchipelException;

    public List getAllModificationsPerGroup(long modificationGroupId) throws ServerArchipelException;

    public boolean canChangeStockWithStandardSizeFlag(long productId, boolean standardSizeDefaultFlag) throws ServerArchipelException;

    /**
     * The map is keyed by boxed Long, so lookups must use a Long or an autoboxed long, not an int.
     */
    HashMap<Long, ArrayList> getAllModificationGroupsForW(ArrayList<Long> productIDs) throws ServerArchipelException;

    public ArrayList<ProductModificationGroup> getAllModificationGroupsForProduct(long pProductID, boolean showInactive) throws ServerArchipelException;

    /**
     * Progress and results go through the callback object rather than a return value.
     */
    void convertOldProductsToNewProducts(CallbackObject pCallbackObj) throws ServerArchipelException;

    ArrayList getModificationsOfProduct(long productID, int mode, boolean isSearch, long plpcId) throws ServerArchipelException;

    ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerId, boolean filterActivePlpcOnly, boolean limitOnCustAccess, boolean includeOnlyActiveSupplier, int drop_ALL) throws ServerArchipelException;

    ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerId, boolean filterActivePlpcOnly, boolean limitOnCustAccess, long stockLocationId, long stockFamilyId, long businessUnitId, long stockPurchaseCategoryId) throws ServerArchipelException;

    ArrayList getNonGarmentsPerCustomer(long customerId, boolean filterActivePlpcOnly, boolean limitOnCustAccess, boolean includeOnlyActiveSupplier, int drop_all) throws ServerArchipelException;

    public ArrayList getMerchandiseGarmentsPerCustomer(long customerId, int drop_all) throws ServerArchipelException;

    public boolean isEANWNumberUnique(long product_id, long eanw_number) throws ServerArchipelException;

    public boolean isEANPNumberUnique(long productId, long eanpNumber) throws ServerArchipelException;

    public ArrayList getSizesAvailableForProductsPerSupplier(long pPlantId, long pProductId, long pSuppId, boolean pIncludeJobConcept)
            throws ServerArchipelException;

    public ArrayList<Supplier> getAllSuppliersForCombo(SelectionCriteria criteria) throws ServerArchipelException;

    public ArrayList<Color> getAllColorsForCombo(SelectionCriteria criteria) throws ServerArchipelException;

    public ArrayList<WeighingCategory> getAllWeighingCategoriesForCombo(SelectionCriteria criteria) throws ServerArchipelException;

    public ArrayList getSuppliersFromProductSupplier(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * The date is passed as a long rather than a Timestamp, so callers must convert it to match
     * the implementation's encoding.
     */
    public PersistentObject getSupplierProductAndPriceForDate(long supplierId, long productId, long onDate, long sizeDefId) throws ServerArchipelException;

    public ArrayList<Product> loadAllProductsForPlantProduct(SelectionCriteria criteria) throws ServerArchipelException;

    public ArrayList getAllProductsPerPlant(SelectionCriteria criteria, long plantId) throws ServerArchipelException;

    public void storeAllProductsPerPlant(long plantId, List<PlantProduct> products) throws ServerArchipelException;

    public void deletePlantProduct(long ppID, long productID) throws ServerArchipelException;

    /**
     * The catalog import reports through the callback and returns nothing. A failure surfaces only
     * as the declared exception.
     */
    public void importSupplierCatalog(CallbackObject pCallbackObj, long supplierId, int separatorUseId, String separatorChar, long separatorPosId, ArrayList columnDefinitions)
            throws ServerArchipelException;

    /**
     * Method returns all active substitute garment code,size combinations
     */
    public ArrayList getAllSubstituteProducts(long palId, long productId, boolean filterAllowPositiveJob) throws ServerArchipelException;

    public ArrayList getAllSubstituteSizes(long productId, long sizeID, boolean filterAllowPositiveJob) throws ServerArchipelException;

    /**
     * Disconnect a Laundry Product from a Supplier's Product
     * @param laundryPlantId Laundry plant id
     * @param supplierProdId Supplier's Product id
     * @param productGroupId Laundry Product id
     * @throws ServerArchipelException
     */
    public void disconnectLaundryPSFromSupplierPS(long laundryPlantId, long supplierProdId, long productGroupId) throws ServerArchipelException;

    public FinishingMethod getFinishingMethodStar() throws ServerArchipelException;

    public SizeDefinition getSizeDefinitionStar() throws ServerArchipelException;

    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerId, long workOrderNumber, int drop_all) throws ServerArchipelException;

    public ArrayList getNonGarmentsForWorkOrder(long customerId, long workAreaId, int drop_all) throws ServerArchipelException;

    public long getMaxLegacyProductCode() throws ServerArchipelException;

    /**
     * Returns all the active products for a plant
     * @param customerId
     * @param plantId
     * @param deliveryPointId
     * @param storageLocationId
     * @param includeStockRoomProducts
     * @param includeStockLocationProducts
     * @param includeJobConceptProducts
     * @return
     * @throws ServerArchipelException
     */
    List<Product> getAllProductsPerDistributionPoint(long customerId, long plantId,
            long deliveryPointId, long storageLocationId, boolean includeStockRoomProducts,
            boolean includeStockLocationProducts, boolean includeJobConceptProducts) throws ServerArchipelException;

    /**
     * Returns all the products defined for a plant
     * @param plantId
     * @param collection
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getAllProductsForPlant(long plantId, SelectionCriteria collection) throws ServerArchipelException;

    /**
     * Save all the plant related product settings
     * @param collection
     * @throws ServerArchipelException
     */
    public void saveAllPlantProductSettings(ArrayList collection) throws ServerArchipelException;

    /**
     * Returns all the product sizes defined for a plant
     * @param plantId
     * @param collection
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getAllProductSizesForPlant(long plantId, SelectionCriteria collection) throws ServerArchipelException;

    /**
     * Save all the plant related product size settings
     * @param collection
     * @throws ServerArchipelException
     */
    public void saveAllPlantProductSizeSettings(ArrayList collection) throws ServerArchipelException;

    /**
     * Copy all the plant related product and product size settings from one plant to another
     * @param sourcePlantId
     * @param targetPlantId
     * @param selectedProductGroup
     * @throws ServerArchipelException
     */
    public void copyPlantProductAndSizeSettings(long sourcePlantId, long targetPlantId, int selectedProductGroup) throws ServerArchipelException;

    /**
     * 
     * @param stockRoomId
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getAllStockRoomProducts(long stockRoomId) throws ServerArchipelException;

    /**
     * 
     * @param stockRoomId
     * @param productId
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getAllStockRoomSize(long stockRoomId, long productId) throws ServerArchipelException;

    /**
     * Results are reported through the callback; nothing is returned.
     */
    public void importProductAssign(CallbackObject pCallbackObj, boolean requestOrResponse) throws ServerArchipelException;

    public void exportProductsToLeanLift(boolean launchInBackground) throws ServerArchipelException;

    public void exportWeeklyVariations(CallbackObject pCallbackObj, long plantId, long plpcId, String employmentId, String personName, String costCenter, String requestorName)
            throws ServerArchipelException;

    public int countQualityTestTypesPerBU(long businessUnitId) throws ServerArchipelException;

    public ArrayList loadAllQualityTestTypesPerBU(long businessUnitId) throws ServerArchipelException;

    public ArrayList loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException;

    public QualityTestType getDefaultQualityTestType() throws ServerArchipelException;

    public short getSequenceOfProductSize(long productId, long sizeId) throws ServerArchipelException;

    public ArrayList getAllTreatmentTypesForCombo(SelectionCriteria selectionCriteria) throws ServerArchipelException;

    public boolean isTreatmentTypeConnectedToBU(long treatmentTypeId) throws ServerArchipelException;

    public void updateAllTreatmentTypesPerBU(List registeredEntries) throws ServerArchipelException;

    public ArrayList getAllProductsPerProductGroupAndActivePLPC(long productGroupId, long customerId) throws ServerArchipelException;

    public ArrayList getAllFinishedSizeDefinitions(long productId, boolean excludeStarSize) throws ServerArchipelException;

    public boolean isAlternativeForSize(long productId, long sizeId) throws ServerArchipelException;

    public ArrayList getAllAlternativeSizesForProductSize(long productId, long sizeId) throws ServerArchipelException;

    public ArrayList getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeId, SelectionCriteria selectionCriteria) throws ServerArchipelException;

    public ArrayList loadAllActivePackContents(long packId, boolean withoutNull, long customerId, int printingSequenceForPack) throws ServerArchipelException;

    /**
     * @param supplierCatalogueItemID
     */
    public ArrayList getAllProductsByCatalogue(long supplierCatalogueItemID) throws ServerArchipelException;

    public void saveOrUpdatePlantProductSettings(ArrayList collection, boolean storeOutOfService) throws ServerArchipelException;

    public ArrayList getCollectionForAssembleOrPack(SelectionCriteria selectionCriteria) throws ServerArchipelException;

    /**
     * Identifiers are passed in as single strings rather than lists, so callers must format them
     * the way the implementation parses them.
     */
    public String quickLoadORSAssembler(String pOrderItemIDs, String pPackProductIDs, long pArticleId, double pQty, long pCustomerId, long pPlantId,
            Timestamp pDeliveryDate, Stay pStay, int pStayInstanceId, long employeeId) throws ServerArchipelException;

    public boolean isParentPack(long packParentId, long packContentId) throws ServerArchipelException;

    public boolean existAlternativeProducts(long productId) throws ServerArchipelException;

    ArrayList refreshProductsForConversion(long customerId, int startRow, long plpcId, int selectText) throws ServerArchipelException;

    /**
     * Retrieve all emblem templates associated to a Product per Customer for product conversion 
     * 
     * @param plpcId :  PLPC identification
     * @param personMarketingGroupId
     * @param printingSequenceNumber
     * @return List
     * @throws ServerArchipelException
     */
    public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long plpcId, long personMarketingGroupId, int printingSequenceNumber)
            throws ServerArchipelException;

    /** Metoda ce intoarce lista de finishing-uri pentru un produs, plant si lista de limbi din WEB 
     * @param productId
     * @param plantId
     * @param languages
     * @return
     */
    public ArrayList<FinishingMethod> getAllFinishingMethodsForPwbWeb(long productId, long plantId, WebLanguagesDTO languages) throws ServerArchipelException;

    /** Metoda ce intoarce finishing method-urile mentionate intr-un CPL pentru un produs cu acelasi codul de temperatura ca F.M.
     * @param person_marketing_group_id
     * @param product_id
     * @return ArrayList<FinishingMethod>
     * @throws ServerArchipelException 
     */
    public ArrayList<FinishingMethod> getFinishingMethodsFromCPL(long person_marketing_group_id, long plpc_id, long product_id, long finishingmethod_id,
            long series_Id, long temperature_Id) throws ServerArchipelException;

    public ArrayList<ProductSize> getProductSizeFromCPL(long plpcId, long productId, long sizeDefinitionId, long productFinishingMethodId, long applyPeriodId)
            throws ServerArchipelException;

    public ArrayList<Product> getAllResidentialProductsForPwbWeb(long plantId, WebLanguagesDTO languages) throws ServerArchipelException;

    public abstract void updatePlantProduct(PlantProductSettings plantProduct, long plantId, long productId, boolean removeProduct, boolean enforceUpdates)
            throws ServerArchipelException;

    public abstract boolean isUniquePoolItem(long poolItemId) throws ServerArchipelException;

    public PlantProductGroupSettings getPlantProductGroupSettings(PlantProductGroupSettings settings) throws ServerArchipelException;

    public void savePlantProductGroupSettings(PlantProductGroupSettings settings) throws ServerArchipelException;

    public boolean existsProductConversionForSourcePlpc(long sourcePlpcId) throws ServerArchipelException;

    public ProductConversionLine getProductLineToConvertTo(long sourcePlpcId, long sourceProductId) throws ServerArchipelException;

    public ArrayList getAllMRPCodes(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * The abstract modifier is redundant on an interface method and has no effect; these methods
     * are implicitly public and abstract either way.
     */
    abstract public long addMRPCode(MRPCode mrpCode) throws ServerArchipelException;

    abstract public void deleteMRPCode(long mrpCodeId) throws ServerArchipelException;

    abstract public void updateMRPCode(MRPCode mrpCode) throws ServerArchipelException;

    abstract public ArrayList getExtendedDTOMRPCode(long mrpCodeId) throws ServerArchipelException;

    abstract public boolean existsMRPCode(MRPCode mrpCode) throws ServerArchipelException;

    abstract public boolean existsProductsHavingThisMRPCode(long mrpCodeId, boolean isPrepack) throws ServerArchipelException;

    abstract public ArrayList getModificationsByRepairType(long repairTypeID) throws ServerArchipelException;

    abstract public FinishingMethod getFinishingMethodMinID() throws ServerArchipelException;

    public ArrayList<WashingProcess> getAllWashingProcesses(long plpcId, long plantId) throws ServerArchipelException;
    
    public ArrayList<WashingProcess> getAllWashingProcesForWeb(WebLanguagesDTO languages, long plpcId) throws ServerArchipelException;
    
    public ArrayList<Color> getAllColorsForWeb(WebLanguagesDTO languages) throws ServerArchipelException;

    /**
     * The next overload adds an applyPeriodId argument; this one does not take it.
     */
    abstract public int getPLPCBillingMethod(long customerId, long plantId, long productID, long plpcId) throws ServerArchipelException;

    abstract public int getPLPCBillingMethod(long customerId, long plantId, long productID, long plpcId, long applyPeriodId) throws ServerArchipelException;

    abstract public ArrayList<ProductSize> getSizeDefinitionsForWeb(long customerId, long plantId, WebLanguagesDTO languages, int mode)
            throws ServerArchipelException;

    abstract public ArrayList<ProductFinishingMethod> getFinishingMethodsForWeb(long customerId, long plantId, long productGroupId, WebLanguagesDTO languages)
            throws ServerArchipelException;

    abstract public SizeDefinition getFirstSize(long productId) throws ServerArchipelException;
    
    abstract public long getFirstSizeNotStar (long productId, long plantId, long locationId) throws ServerArchipelException;
    
    public List getAllProductWashingProcesses(long productID) throws ServerArchipelException;

    public void updateProductWashingProcesses(long productID, ArrayList washingProcesses) throws ServerArchipelException;

    public void deleteProductWashingProcess(long productId, long washingProcessId) throws ServerArchipelException;
    
    public ArrayList getAllProductGroupsForCustomer(long customerId, WebLanguagesDTO languages) throws ServerArchipelException; 
    
    public ArrayList getAllProductsForSearchFieldTable(SelectionCriteria productSearchCriteria, long customerId, long plantId, long articleId, long getOnlyActivePlpc, int filtedrDueToContract,
            int onlySaturationGroup, ArrayList quotes, ArrayList productGroups, boolean hasWorkConsentWithCustomer) throws ServerArchipelException;
    
    public Product loadProdForSearchField(String productId,boolean includeGenericPLPC) throws ServerArchipelException;
    
    /**
     * This overload and the next share their first four parameters and differ only in the trailing
     * arguments.
     */
    public ArrayList getAllProductsPerCustomer(long customerId, long plantId, Boolean filterActivePlpcOnly, ArrayList availableDeliveryPoints, boolean hasWorkConsentWithCustomer) throws ServerArchipelException;

    public ArrayList getAllProductsPerCustomer(long customerId, long plantId, Boolean filterActivePlpcOnly, ArrayList availableDeliveryPoints, boolean loadOldwalletRfidUnisexRules, boolean loadNewwalletRfidUnisexRules,  long orderHasWalletSelfServiceId , long orderId) throws ServerArchipelException;
    
    public int getPackingSequence(long productId) throws ServerArchipelException;
    
    public boolean fileExist(File file) throws ServerArchipelException;
    
    public ArrayList getAllProductsForTouchScreenSearch(SelectionCriteria productSearchCriteria) throws ServerArchipelException;

	public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException;

	public ArrayList<ProductConvWrInventory> getAllProductConvWrInventories(long customerId, int alreadyPrintedEntries, long fromPlpcId, long fromSizeId, long fromProdId)  throws ServerArchipelException;

	public ArrayList getAllSizesForConversion(long plpcId, String productId, long sizeDefinitionId) throws ServerArchipelException;
	
	/**
	 * The next overload adds a garmentId argument. It also drops the explicit public modifier,
	 * which interface methods have anyway.
	 */
	public BusinessUnit getProcessingBUByProductGroup(long productGroupId, long plantId) throws ServerArchipelException;

	BusinessUnit getProcessingBUByProductGroup(long productGroupId, long plantId, long garmentId) throws ServerArchipelException;


	public SupplierProduct getSupplierProductForWeb(long wearerModelId) throws ServerArchipelException;

	public QualityGrade getGetDefaultSalesGrade(long productId)throws ServerArchipelException;
	
	public boolean checkProductConversionForMoveWearerEmployment(long customerId, long empFrom) throws ServerArchipelException;
	
	public DTOProductConversion getProductConversionDTO(long movingPLPCId, long itemToConvertId, boolean movingReceivableItems, long commingPLPCId,boolean commingDestroyExistingProducts) throws ServerArchipelException;

	public DTOProductConversion getProductConversionDTOForMoveWearerEmployment(long customerId, long empFrom) throws ServerArchipelException;
	
	public ProductConversionSize getProductConversionSize(long givenProductId, long givenSizeDefinitionId)throws ServerArchipelException;
	
	public ProductConversionSize getProductConversionForIssue(long mainProductId, long givenProductId, long givenSizeDefinitionId, long mainPlpcId,int startPrintingSeq, boolean manualProduct)throws ServerArchipelException;

	public void updateTurnOverGroupsForProduct(Product product) throws ServerArchipelException;

	public String getBusinessUnitRentForPLPC(long mainPLPCId, long plantLaundryId, long supplierId, long productId) throws ServerArchipelException;

	public void updatePLPCRentBusinessUnitForRQA(long plpcId, long mainBusinessUnitId, long processingBusinessUnitId, long arrivalLaundryPlantId) throws ServerArchipelException;

	public boolean isModificationActive(long modificationId) throws ServerArchipelException;
	
	public boolean existsProductConversionForWearerInvProductAndSizeDef(long empId, long billingPlanId, long wearerInvId,
			long orderHasProdId, long orarreId, long fitId) throws ServerArchipelException;

	public double getMTheoreticalWeightForPack(long packProductId, long customerId, long plantId, long plpcId) throws ServerArchipelException;
	
	public ArrayList getAllFinishingMethodsForConversion(long plpcId, String productId, long sizeDefinitionId) throws ServerArchipelException;

	abstract public ArrayList createOrUpdateAllOutOfServiceProduct(ArrayList products) throws ServerArchipelException;

	abstract public ArrayList getPhaseOutCPLForDIP(long billingPlanId) throws ServerArchipelException;

	public boolean existsPLPCForAllowPreWashProduct(long productId, boolean plantPlpc, boolean onlyActive,boolean active) throws ServerArchipelException;

	abstract public CustomerProductContractModel getCustomerProductContractModel(long customerId, long productId, boolean isPack) throws ServerArchipelException;

	abstract public List getAllProductContractFinishingMethods(long cpcmId, long productId, long plantProductId,  boolean installationJob, boolean featuredProducts)throws ServerArchipelException;
	
	abstract public ArrayList getAllProductContractFinishingMethodsAndCheckDefined(long customerId, long garmentId, long plpcId) throws ServerArchipelException;
	
	public List getProductContractFinMethInPriceListPerCustomer(long plpcId, long cpcmId, long productId, long smtpId) throws ServerArchipelException;
	
	public boolean existSupplierProductsForSupplierModel(long supplierModelId)throws ServerArchipelException;

	public boolean existActiveOrderingTermsForLevelParent(int orderingTermsLevelId, long patentId)throws ServerArchipelException;

	public boolean existActivePriceTermsForLevelParent(int priceTermsLevelId, long parentId)throws ServerArchipelException;

	/**
	 * This overload and the one taking (long, long, long, boolean, boolean) have the same arity
	 * and differ only in the last parameter. An argument of type long selects this one; a boolean
	 * selects the other.
	 */
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long arrivalPlantId, long productId, long sizeDefinitionId, boolean isGenericProduct, long garmentVendorId) throws ServerArchipelException;

	public boolean isSizeStarDefinedForSizeType(long sizeTypeId)throws ServerArchipelException;

	public AggSupplierProductSize getAggSupplierProductsForBackOrderExecution(long supplierModelId, long sizeTypeId, boolean backorderApprovalIntervalCheck)throws ServerArchipelException;
	
	/**
	 * Metoda ce returneaza o marime a marimii corespondente din lista sizelor definite in extended description a supplier product-ului  
	 * @param localProductId - id-ul marimii recipientului
	 * @param productSupplierId 
	 * @return
	 * @throws ServerArchipelException
	 */
	public SizeDefinition getMatchingSizeDefinitionForSupplierProductSize(long localProductId, long productSupplierId) throws ServerArchipelException;

	public ArrayList<AggSupplierProductSize> getAllAggSupplierProductSizes(SelectionCriteria criteria) throws ServerArchipelException;

	public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProdId) throws ServerArchipelException;

	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(long prodId, long aggSupplProdId) throws ServerArchipelException;

	public ArrayList<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(SelectionCriteria criteria) throws ServerArchipelException;
	
	public ArrayList<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(SelectionCriteria criteria) throws ServerArchipelException;
	
	public ArrayList<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine(SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * Metoda ce intoarce toate SizeDefinition pentru un produs si grupul de marimi corespunzator 
	 * @param productId referintea produsului
	 * @param groupId referinta grupului de marimi 
	 * @return
	 * @throws ServerArchipelException
	 */
	 abstract ArrayList<SizeDefinition> getAllSizeDefinitionsForProductAndGroup(long productId, long groupId) throws ServerArchipelException;

	 abstract public ArrayList<SizeDefinition> getAllSizeDefForAggSupplierProductNoStar(long product_ID, long aggSupplierProductId)throws ServerArchipelException;

	 public boolean hasOrderingTermsLinkedToSupplierProducts(long supplierModelId)throws ServerArchipelException;

	 public boolean hasOrderingTermsLinkedToSupplierProductSizes(long supplierProductId)throws ServerArchipelException;

	 public boolean hasPriceTermsLinkedToSupplierProducts(long supplierModelId)throws ServerArchipelException;

	 public boolean hasPriceTermsLinkedToSupplierProductSizes(long supplierProductId)throws ServerArchipelException;

	/**
	 * Takes a callback for reporting along with many positional long ids, so argument order must
	 * be kept exactly; the compiler cannot catch swapped ids of the same type.
	 */
	public boolean convertProduct(CallbackObject callbackObj, long plpcFromId, long productToId, long sizeToId, long plpcToId, long billingPlanId, long mainBusinessUnitId, boolean activePlpc,
			 boolean dontCreatePlpc, boolean adjustOrderHasLauList, long plantToId)throws ServerArchipelException;

	/**
	 * See the same-named overload above; this one is chosen when the last argument is a boolean.
	 */
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long arrivalPlantId, long garmentId, long sizeDefinitionId, boolean isGenericProduct, boolean isNew) throws ServerArchipelException;
	
	public ArrayList<Product> getPhaseInOutProductsForPLPC(long basisPlpcId) throws ServerArchipelException;

	public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelId) throws ServerArchipelException;

	public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProdId) throws ServerArchipelException;

	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(long prodId, long aggSupplProdId) throws ServerArchipelException;

	public List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(long supplierModelId, long productId) throws ServerArchipelException;

	public List<AggSupplierProductSize> getAggSupplierProductSizesForManualPREQ(long wearerId, long arrivalPlantId, long garmentVendor) throws ServerArchipelException;
	
	public ArrayList<ProductTransportArticle> getTransportArticlesPerProduct(long productId) throws ServerArchipelException;
	
	public ArrayList<ProductTransportArticle> getTransportArticlesPerProductSize(long productId, long productSizeId) throws ServerArchipelException;

	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProduct(long productId, long plantId) throws ServerArchipelException;
	
	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProductSize(long productId, long plantId, long productSizeId) throws ServerArchipelException;
	
	public void saveTransportArticlesPerProduct(ArrayList articlesPerProduct) throws ServerArchipelException;
	
	public void saveTransportArticlesPerProductSize(ArrayList articlesPerProductSize) throws ServerArchipelException;
	
	public void saveTransportArticlesPerPlantProduct(ArrayList articlesPerPlantProduct) throws ServerArchipelException;
	
	public void saveTransportArticlesPerPlantProductSize(ArrayList articlesPerplantProductSize) throws ServerArchipelException;
	
	public List<TreatmentsPerSubcontractor> getAllTreatmentsTypePerSubcontractor(long subcontractorId) throws ServerArchipelException;

	public List<TreatmentType> getAllExternalAvailableTreatmentsType(long plantId) throws ServerArchipelException;

	public int getPlantProductPackingGroup(long plantId, long plpcId)throws ServerArchipelException;
	
	abstract public ArrayList<WashingProcess> getWashingProcessesForMachine(long machineId)throws ServerArchipelException;

	public List<Subcontractor> getAllSubcontractorsForCurrentPlant() throws ServerArchipelException;

	abstract public ArrayList<WashingProcess> getWashingProcessesForActiveMachinesOfPlant(long plantId)throws ServerArchipelException;

	public boolean existsMaxCartTransportArticlesPerProduct(long productId)throws ServerArchipelException;

	public boolean existsMaxCartTransportArticlesPerPlantProduct(long plantId, long productId)throws ServerArchipelException;

	public boolean existsMaxCartTransportArticlesPerProductSize(long productId, long sizeId) throws ServerArchipelException;

	public boolean existsMaxCartTransportArticlesPerPlantProductSize(long plantId, long productId, long sizeId)  throws ServerArchipelException;

	public boolean existsActiveSuppProdWithModificationsForSupplier(long mainSupplierId) throws ServerArchipelException;

	/** Metoda ce returneaza protectia in orasul pentru un product id
	 * @param mainProductId
	 * @return
	 * @throws ServerArchipelException 
	 */
	abstract public int getMaterialMaintenanceProtection(long mainProductId) throws ServerArchipelException;

	/** Metoda ce returneaza true sau false in functie de situatia cand un produs contine configuratie pereche cu cleanroom
	 * @param packProductId
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isProductScanCleanroomPair(long packProductId) throws ServerArchipelException;

	/** Intoarce product conversion si line uit osize definition pentru un produs de convertit
	 * @param wearerId
	 * @param mainPLPCId
	 * @param printingSeq
	 * @param barcodeRefNo
	 * @return
	 * @throws ServerArchipelException
	 */
	abstract public HashMap<ProductSizeDTO, ArrayList<SizeDefinition>> getAllProductConversionForScannedUI(long wearerId, long mainPLPCId, long printingSeq,
			long barcodeRefNo) throws ServerArchipelException;

	/**
	 * @param printingOrderLineBatchId
	 * @return
	 */
	abstract public boolean hasRecordsToPrintingOrderFormReport(long jobCategory, long printingOrderLineBatchId, long productPrintModelTypeId) throws ServerArchipelException;
	
	/**Method to return all the size billing groups available on the given plant.
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<SizeBillingGroup> getAllSizeBillingGroupsAvailable(long plantId) throws ServerArchipelException;

	/**Method to return the standard size billing group. 
	 * @return
	 * @throws ServerArchipelException
	 */
	public SizeBillingGroup getStandardSizeBillingGroup() throws ServerArchipelException;

	/** Returns all existing size billing groups for given product group.
	 * @param productGroupId
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<SizeBillingGroup> getSizeBillingGroupForProductGroup(long productGroupId) throws ServerArchipelException;

	/**Returns all existing size billing groups for given size id.
	 * @param sizeId
	 * @param ignoreAlreadyLinkedKey
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<SizeBillingGroup> getSizeBillingGroupForSize(long sizeId, String ignoreAlreadyLinkedKey) throws ServerArchipelException;

	/**Update base method. 
	 * @param persistentObject
	 * @throws ServerArchipelException
	 */
	public void updateSizeDefinition(PersistentObject persistentObject) throws ServerArchipelException;

	/**
	 * Method to return size billing group or standard size billing group for given product and size. 
	 * @param productId
	 * @param sizeId
	 * @return
	 * @throws ServerArchipelException
	 */
	public SizeBillingGroup getDefaultSizeBillingGroupForProductSize(long productId, long sizeId) throws ServerArchipelException;

	/**Method to decide whether the standard size billing group can be set or unset for given size. 
	 * @param sizeStandard
	 * @param sizeNotStandard
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean canChangeStandardSizeBillingGroup(long sizeStandard, long sizeNotStandard) throws ServerArchipelException;

	/**Method to return true if a given size billing group already being used on given product. 
	 * @param sizeBillingGroupId
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isSizeBillingGroupAlreadyInUse(long sizeBillingGroupId) throws ServerArchipelException;

	/**Method to return true if a given size billing group already being used on given product and product group. 
	 * @param sizeBillingGroupId
	 * @param productGroupId
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isSizeBillingGroupAlreadyInUseWithinProductGroup(long sizeBillingGroupId, long productGroupId) throws ServerArchipelException;

	/** Updates the field contractForComponents for the components products.
	 * @param productId
	 * @param contractForComponents
	 * @throws ServerArchipelException
	 */
	public void updateContractForComponentsProducts(long productId, boolean contractForComponents) throws ServerArchipelException;

	/** Allows to compare the given mainProductId creation date with all existing product
	 * creation date and to return the id of the existing product whose creation date
	 * is nearest the date of the mainProductId and older than this one (if so, otherwise 0).
	 * @param productId
	 * @param publicId
	 * @return
	 * @throws ServerArchipelException
	 */
	public long getExistingStandardProduct(long productId, long publicId) throws ServerArchipelException;

	/**Method to return Finishing Methods from only given product(garment) and plantProduct connection.
	 * Filter by productGroup also.
	 * @param productId
	 * @param plantId
	 * @param languages
	 * @param productGroupId
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<FinishingMethod> getFinishingMethodsPerProductForClientFilter(long productId, long plantId, WebLanguagesDTO languages, long productGroupId)
			throws ServerArchipelException;

	/**
	 * This method Check if the fabric charge on any Unique Items of PLPC
	 * @param fabricChargeId
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isFabricChargeUsedOnUniqueItem(long fabricChargeId) throws ServerArchipelException;

	/**
	 * This method retuns the List of fabric charge id and descriptions related to the garment
	 * @param productId
	 * @return
	 * @throws ServerArchipelException
	 */
	public DTOCodeDesc[] getFabricsForProduct(long productId) throws ServerArchipelException;

	/**
	 * This method returns list of Unique Charge with Work intentions linked to them.
	 * @param plpcId
	 * @param inactive
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<UniqueItemFabricCharge> getUniqueItemFabricCharge(long plpcId, boolean inactive) throws ServerArchipelException;

	/**
	 * This is a three-argument overload of getMerchandiseGarmentsPerCustomer; the two-argument
	 * form takes no generic-PLPC flag.
	 */
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerId, int orderBySeq, boolean includeGenericPLPC) throws ServerArchipelException;
	
	public boolean existsSupplierOrderingTermsForDelDay(long supplierDelivDayId)throws ServerArchipelException;
	                    
	public boolean existsSupplierPriceTermsForDelDay(long supplierDelivDayId)throws ServerArchipelException;
	
	public boolean existsSupplierForDelDay(SupplierDelDays supplierDelDays)throws ServerArchipelException;
	
	public int getTypeOfMerchandiseForContractProduct(long basisPlpcId) throws ServerArchipelException;

	public EmblemTemplate getEmblemTemplate(long productId, long plpcId, long portraitId) throws ServerArchipelException;
	
	public ProductListPerCustomer getProductListPerCustomerBasicInfo(long customerId, long productId, long startAppPeriodId, long endAppPeriodId, 
			long lockedByWarehouseProcId) throws ServerArchipelException;
	/**
	 * Metoda ce returneaza (true) doar daca exista un produs in PLPC pentru o clienta dupa un parametru numit field, si anume cod prorpriu sau titlu tiparit pe T shrit
	 * @param LongField
	 * @param customerId
	 * @param stringField
	 */
	public boolean existsProductForSearchField(long LongField, long customerId,  List stringField) throws ServerArchipelException;
	
	public boolean isSeasonLinkedToSDL(long seasonId)throws ServerArchipelException;
	
	/**
	 * Metoda ce returneaza doar produsele care apartin grupelor de produs Home Care sau Job Concept sau CMT 
	 * @param customerId
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getMerchandiseGarmentsPerCustomerForReplacement(long customerId) throws ServerArchipelException;
	
	public List<Product> getProductsForActiveStockLocations(long plantOrgId) throws ServerArchipelException;

    public boolean existsPlpcWithSpecificBulkPackingTypeUpdated(long packingTagTypeId)throws ServerArchipelException;

	public ArrayList getAllPlpcForCustomer(long customerId)throws ServerArchipelException;

	public List<Product> getActivePLPCProducts(long customerId, List<Integer> productsToExclude, long productGroupId, SelectionCriteria selectionCriteria) throws ServerArchipelException;

	public List<Product> getAllProductContentForCabinetService(long productId)throws ServerArchipelException;

	/**Method to return specific weighing category from database.
	 * Used eager loading for  1..n relations
	 * @param weighingCategoryId
	 * @return
	 * @throws ServerArchipelException
	 */
    WeighingCategory loadWeighingCategoryForWeighingCategoryDialog(long weighingCategoryId) throws ServerArchipelException;
    
	public List<ProductListPerCustomer> getActivePLPCWithBudgetProtectionForCustomer(long plpcId)throws ServerArchipelException;
	
	/** Methods returns FactorsBM6 for given customer id and current date. Searches build-up also. */

	public FactorsBM6 getBM6CurrentFactors(long customerId)throws ServerArchipelException;
	
	/** Method to return the countCirculationInventoryBasedOnSDL from database, if it exists.*/

    long getCirculationInventoryBasedOnActiveSDL(long plantId)throws ServerArchipelException;
	
	/** Method to return factors for given level and parameters.*/

    FactorsBM6 getFactorsBM6Level(FactorsBM6.BM6Levels factorsLevel, Long mainParameterId, Long secondParameterId, Long currentDate)throws ServerArchipelException;
	
	/**Method to return true if is a BM6 customer on current date, false otherwise.*/
	
	public boolean isBM6Customer(long customerId)throws ServerArchipelException;

	/**Method to return all common finishing methods between list of products, except finishing methods already attached to products.
	 * @param finishingMethodIds
	 * @param productIds
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<FinishingMethod> getCommonFinishingMethodsForMultipleProductsExcludingAlreadyFMs(Set<Long> finishingMethodIds,
			Set<Long> productIds)  throws ServerArchipelException;
	
	/**Returns all products without BM1 connection to current plant. */

	public List<Product> getProductsWithNoRentBM1CPWMax(long productId) throws ServerArchipelException;

	/**Returns all size definitions without BM1 connection to given plant id as parameter.*/

	public List<SizeDefinition> getSizeDefinitionsWithNoRentBM1CPWMax(long productId, long plantId) throws ServerArchipelException;
	
	/**Returns all finishing methods without BM1 connection to given plant id as parameter.*/
	
	public List<FinishingMethod> getFinishingMethodsWithNoRentBM1CPWMax(long productId, long plantId, long productGroupId) throws ServerArchipelException;
	
    /**Method to return product image in MUA environment. Used mainly by good budget orders for list of garments.
     * @param productId
     * @return
     * @throws ServerArchipelException
     */
	public InternalImage getMUAProductImage(long productId) throws ServerArchipelException;
	
	/**
	 * Returns an int count; its meaning is up to the implementation.
	 */
	public int writeCustomersToBeProcessed( List<Long> customerIds, int typeOfMerchandise, long periodId, long cpegId, long plpcId, long productId, long createdAt)throws ServerArchipelException;

    public long getNextProductConversionJobRunId()throws ServerArchipelException;

    public String getAXAPTAProductStatus(long productId)throws ServerArchipelException;

    /**
     * The return type is void, so the only way to signal that deletion is not allowed is the
     * declared exception.
     */
    public void canDeleteProductSize(ProductSize productSize)throws ServerArchipelException;

    public void deleteCheckProductConversionRun()throws ServerArchipelException;

    public DTOCodeDesc getOrCreateCheckProductConversionRunRecord()throws ServerArchipelException;

    public boolean existActivePLPC(long customerId, long orgId, long orgItemId, long garmentId)throws ServerArchipelException;

    public abstract PlantProdSettingsFlexField getPlantProdSettingsFlexFieldForPlantProduct(long plantId, long productId)throws ServerArchipelException;

    public abstract List<Supplier> getAllSuppliersCollection(SelectionCriteria selectionCriteria)throws ServerArchipelException;
    
    /**Method for returning a product object along with product pack type.
     * @param product
     * @return
     * @throws ServerArchipelException
     */
    public Product loadProductPackType(Product product)throws ServerArchipelException;
    /**
     * Unlike the other methods, this one declares no ServerArchipelException. Implementations
     * therefore cannot throw that checked exception, and callers get no compile-time prompt to
     * handle failures.
     */
    public Product loadWeighingCategoryTheoreticalWeightByProductId(long productId);
    
    /**
     * The list of types to exclude holds boxed Integers, so int values are autoboxed when the list
     * is built.
     */
    public boolean hasActivePLPCProducts(long InvoicingCustId,List<Integer> typeOfMerchandiseToExclude)throws ServerArchipelException;
    
    }//end interface IProductMgr
