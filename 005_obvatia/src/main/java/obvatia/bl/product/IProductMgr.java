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
    public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(long customerId, boolean excludeConvertedPlpc) throws ServerArchipelException;

    public ArrayList getAllProductsPerCustomer(DTOProductSearchCriteria productSearchCriteria) throws ServerArchipelException;

    public ArrayList getAllProductsPerCustomer(long businessUnitID, long customerID, boolean onlyActive, boolean checkInvoiceBU,
            ArrayList allowedTypesOfMerchandise) throws ServerArchipelException;

    /**
     * This overload differs from the other four-plus-argument overloads by taking three leading
     * longs (business unit, invoice business unit, customer) and a trailing delivery date, so its
     * parameter types are what select it.
     */
    public ArrayList getAllProductsPerCustomer(long businessUnitID, long invoiceBusinessUnitID, long customerID, boolean onlyActive, boolean checkCleanCount,
            long deliveryDateL) throws ServerArchipelException;

    public ArrayList getAllProductsPerCustomerForStock(long businessUnitID, long customerID, boolean onlyActive) throws ServerArchipelException;

    /**
     * The Boolean here is boxed, unlike the boolean in the overloads above, so a caller may pass
     * null for it; how null is treated is up to the implementation.
     */
    public ArrayList getAllProductsPerCustomer(long customerId, long businessUnitID, Boolean onlyActive,
            ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts) throws ServerArchipelException;

    public ArrayList getAllLinkWeighingCategorys(SelectionCriteria selectionCriteria) throws ServerArchipelException;

    public boolean hasModels(long productID) throws ServerArchipelException;

    public PersistentObject getProduct(long id) throws ServerArchipelException;

    public PersistentObject getProduct(long id, boolean updateOldProduct) throws ServerArchipelException;

    public PersistentObject getProductComplete(long id, boolean loadProductFinishingMethodCharge) throws ServerArchipelException;

    PersistentObject getProductInfo(long id) throws ServerArchipelException;

    public long addProduct(PersistentObject product) throws ServerArchipelException;

    public void updateProduct(PersistentObject product) throws ServerArchipelException;

    public void deleteProduct(long id) throws ServerArchipelException;

    public ArrayList getAllProductsMinimalInfo(SelectionCriteria criteria) throws ServerArchipelException;
    
    public ArrayList getAllProductsTurnoverGroups(SelectionCriteria criteria) throws ServerArchipelException;

    public ArrayList getAllProductsOrModels(SelectionCriteria sc, long buID) throws ServerArchipelException;

    public boolean isProductAPackContent(long productId) throws ServerArchipelException;

    public ArrayList getPackContentsWithNoPLPC(long packId, long customerId) throws ServerArchipelException;

    public int getTypeOfMerchandiseFromPLPC(long plpcID) throws ServerArchipelException;

    public PersistentObject getInternalProcessingBusinessUnitForProduct(long processBusinessUnitId, long customerID, long productID) 
        throws ServerArchipelException;

    /**
     * This overload and the next both take four arguments; they are told apart only by the third,
     * which is a boolean here and a byte in the next one.
     */
    PersistentObject getInvoiceBusinessUnitForProduct(long customerID, long productID, boolean checkInternalBU, Boolean excludeFilterForCurrentBUCustomerActivities)
            throws ServerArchipelException;

    /**
     * Passing a byte as the third argument selects this overload. A boolean selects the previous
     * one.
     */
    PersistentObject getInvoiceBusinessUnitForProduct(long customerID, long distributionPointID, byte sequenceNumber,
            Boolean excludeFilterForCurrentBUCustomerActivities) throws ServerArchipelException;

    public List getAllSizeDefinitionsForProduct(long productID) throws ServerArchipelException;

    public ArrayList getAllSizeDefinitionsForProductWithoutStar(long productID) throws ServerArchipelException;

    public ArrayList getAllProductSizesInPriceListPerCustomer(long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException;

    public ArrayList getAllSizeDefinitionsForSizeType(long sizeTypeID, boolean onlyForEmblems, long productGroupID) throws ServerArchipelException;

    public ArrayList getAllSizeDefForProductPerSupplierNoStar(long productID, long supplierID) throws ServerArchipelException;

    public PersistentObject getSizeType(long id) throws ServerArchipelException;

    public long addSizeType(PersistentObject sizeType) throws ServerArchipelException;

    public void updateSizeType(PersistentObject sizeType) throws ServerArchipelException;

    public void deleteSizeType(long id) throws ServerArchipelException;
    
    public Collection getAllSizeTypes(SelectionCriteria selectionCriteria) throws ServerArchipelException;

    public boolean existsProductFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException;

    public boolean existsProductSize(long productID, long sizeID) throws ServerArchipelException;

    public List getAllFinishingMethodsForProduct(long productID) throws ServerArchipelException;

    public ArrayList getAllFinishingMethodsForProductWithoutSpecialCharge(long productID) throws ServerArchipelException;

    ArrayList getAllProductFinMethWithoutSpChInPriceListPerCustomer(long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID) throws ServerArchipelException;

    public long addPackContents(PersistentObject obj) throws ServerArchipelException;

    public void updatePackContents(PersistentObject obj) throws ServerArchipelException;

    public void deletePackContents(long id) throws ServerArchipelException;

    void updateProductFinishingMethods(long productID, ArrayList productFinishingMethods) throws ServerArchipelException;

    void deleteProductFinishingMethod(long productId, long finishingMethodId) throws ServerArchipelException;

    public List getAllModificationsPerGroup(long modificationGroupId) throws ServerArchipelException;

    public boolean canChangeStockWithStandardSizeFlag(long modificationID, boolean stockWithStandardSize) throws ServerArchipelException;

    /**
     * The map is keyed by boxed Long, so lookups must use a Long or an autoboxed long, not an int.
     */
    HashMap<Long, ArrayList> getAllModificationGroupsForW(ArrayList<Long> productIDs) throws ServerArchipelException;

    public ArrayList<ProductModificationGroup> getAllModificationGroupsForProduct(long productID, boolean loadDetails) throws ServerArchipelException;

    /**
     * Progress and results go through the callback object rather than a return value.
     */
    void convertOldProductsToNewProducts(CallbackObject pl) throws ServerArchipelException;

    ArrayList getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB, long uniqueItemId) throws ServerArchipelException;

    ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerId, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, int filterForSalesOnly) throws ServerArchipelException;

    ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerId, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId, long distrPointId, long ldate) throws ServerArchipelException;

    ArrayList getNonGarmentsPerCustomer(long customerId, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, int filterForSalesOnly) throws ServerArchipelException;

    public ArrayList getMerchandiseGarmentsPerCustomer(long customerId, int billingMethod) throws ServerArchipelException;

    public boolean isEANWNumberUnique(long wcID, long eanNumber) throws ServerArchipelException;

    public boolean isEANPNumberUnique(long productId, long eanNumber) throws ServerArchipelException;

    public ArrayList getSizesAvailableForProductsPerSupplier(long productID, long supplierProductID, long supplierID, boolean shouldCheckAlsoAlreadyUsedSizeDef)
            throws ServerArchipelException;

    public ArrayList<Supplier> getAllSuppliersForCombo(SelectionCriteria criteria) throws ServerArchipelException;

    public ArrayList<Color> getAllColorsForCombo(SelectionCriteria criteria) throws ServerArchipelException;

    public ArrayList<WeighingCategory> getAllWeighingCategoriesForCombo(SelectionCriteria criteria) throws ServerArchipelException;

    public ArrayList getSuppliersFromProductSupplier(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * The date is passed as a long rather than a Timestamp, so callers must convert it to match
     * the implementation's encoding.
     */
    public PersistentObject getSupplierProductAndPriceForDate(long supplierId, long productId, long sizeID, long ldate) throws ServerArchipelException;

    public ArrayList<Product> loadAllProductsForPlantProduct(SelectionCriteria criteria) throws ServerArchipelException;

    public ArrayList getAllProductsPerPlant(SelectionCriteria criteria, long plantId) throws ServerArchipelException;

    public void storeAllProductsPerPlant(long plantId, List<PlantProduct> products) throws ServerArchipelException;

    public void deletePlantProduct(long plantID, long productID) throws ServerArchipelException;

    /**
     * The catalog import reports through the callback and returns nothing. A failure surfaces only
     * as the declared exception.
     */
    public void importSupplierCatalog(CallbackObject pl, long supplierId, int importFormat, String fileName, long lstartDate, ArrayList linesFile)
            throws ServerArchipelException;

    /**
     * Method returns all active substitute garment code,size combinations
     */
    public ArrayList getAllSubstituteProducts(long productGroupID, long sizeID, boolean onlyStock) throws ServerArchipelException;

    public ArrayList getAllSubstituteSizes(long productId, long sizeID, boolean onlyAvailableStock) throws ServerArchipelException;

    /**
     * Disconnect a Laundry Product from a Supplier's Product
     * @param productID Laundry Product id
     * @param sizeID Laundry size id
     * @param supplierProductID Supplier's Product id
     * @throws ServerArchipelException
     */
    public void disconnectLaundryPSFromSupplierPS(long productID, long sizeID, long supplierProductID) throws ServerArchipelException;

    public FinishingMethod getFinishingMethodStar() throws ServerArchipelException;

    public SizeDefinition getSizeDefinitionStar() throws ServerArchipelException;

    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerId, long distributionPointID, int filterForSalesOnly) throws ServerArchipelException;

    public ArrayList getNonGarmentsForWorkOrder(long customerId, long distributionPointID, int filterForSalesOnly) throws ServerArchipelException;

    public long getMaxLegacyProductCode() throws ServerArchipelException;

    /**
     * Returns all the active products for a distribution point
     * @param customerId
     * @param distributionPointID
     * @param departmentID
     * @param deliveryDate
     * @param onlySER
     * @param isORPack
     * @param isFromDV
     * @return
     * @throws ServerArchipelException
     */
    List<Product> getAllProductsPerDistributionPoint(long customerId, long distributionPointID,
            long departmentID, long deliveryDate, boolean onlySER,
            boolean isORPack, boolean isFromDV) throws ServerArchipelException;

    /**
     * Returns all the products defined for a plant
     * @param plantId
     * @param sc
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getAllProductsForPlant(long plantId, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Save all the plant related product settings
     * @param lines
     * @throws ServerArchipelException
     */
    public void saveAllPlantProductSettings(ArrayList lines) throws ServerArchipelException;

    /**
     * Returns all the product sizes defined for a plant
     * @param plantId
     * @param sc
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getAllProductSizesForPlant(long plantId, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Save all the plant related product size settings
     * @param lines
     * @throws ServerArchipelException
     */
    public void saveAllPlantProductSizeSettings(ArrayList lines) throws ServerArchipelException;

    /**
     * Copy all the plant related product and product size settings from one plant to another
     * @param fromPlantID
     * @param toPlantID
     * @param copyType
     * @throws ServerArchipelException
     */
    public void copyPlantProductAndSizeSettings(long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException;

    /**
     * 
     * @param locationID
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getAllStockRoomProducts(long locationID) throws ServerArchipelException;

    /**
     * 
     * @param locationID
     * @param productId
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getAllStockRoomSize(long locationID, long productId) throws ServerArchipelException;

    /**
     * Results are reported through the callback; nothing is returned.
     */
    public void importProductAssign(CallbackObject progress, boolean testRun) throws ServerArchipelException;

    public void exportProductsToLeanLift(boolean hasKARDEXSHUTTLE) throws ServerArchipelException;

    public void exportWeeklyVariations(CallbackObject pl, long minDateL, long maxDateL, String minProductGroup, String maxProductGroup, String minProduct, String maxProduct)
            throws ServerArchipelException;

    public int countQualityTestTypesPerBU(long qtt_ID) throws ServerArchipelException;

    public ArrayList loadAllQualityTestTypesPerBU(long buID) throws ServerArchipelException;

    public ArrayList loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException;

    public QualityTestType getDefaultQualityTestType() throws ServerArchipelException;

    public short getSequenceOfProductSize(long productId, long sizeId) throws ServerArchipelException;

    public ArrayList getAllTreatmentTypesForCombo(SelectionCriteria selectionCriteria) throws ServerArchipelException;

    public boolean isTreatmentTypeConnectedToBU(long treatmentTypeId) throws ServerArchipelException;

    public void updateAllTreatmentTypesPerBU(List all) throws ServerArchipelException;

    public ArrayList getAllProductsPerProductGroupAndActivePLPC(long productGroupId, long customerId) throws ServerArchipelException;

    public ArrayList getAllFinishedSizeDefinitions(long sizeDefID, boolean filterOnAlternativeSize) throws ServerArchipelException;

    public boolean isAlternativeForSize(long sizeDefID, long alternativeSIzeToCheck) throws ServerArchipelException;

    public ArrayList getAllAlternativeSizesForProductSize(long sizeDefID, long productID) throws ServerArchipelException;

    public ArrayList getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeId, SelectionCriteria selectionCriteria) throws ServerArchipelException;

    public ArrayList loadAllActivePackContents(long productID, boolean active, long mReferenceDate, int packType) throws ServerArchipelException;

    /**
     * @param catalogueID
     */
    public ArrayList getAllProductsByCatalogue(long catalogueID) throws ServerArchipelException;

    public void saveOrUpdatePlantProductSettings(ArrayList lines, boolean makeActive) throws ServerArchipelException;

    public ArrayList getCollectionForAssembleOrPack(SelectionCriteria selectionCriteria) throws ServerArchipelException;

    /**
     * The first and last unique item ids of the range are passed in as strings, so callers must
     * format them the way the implementation parses them (as numbers).
     */
    public String quickLoadORSAssembler(String firstUniqueItemID, String lastUniqueItemID, long cartID, double cartVolume, long loadEmployeeID, long assembleEmployeeID,
            Timestamp timestamp, Stay stay, int type, long treatmentTypeID) throws ServerArchipelException;

    public boolean isParentPack(long productID, long packID) throws ServerArchipelException;

    public boolean existAlternativeProducts(long packContentsID) throws ServerArchipelException;

    ArrayList refreshProductsForConversion(long customerId, int customerSelection, long startDateL, int productCategory) throws ServerArchipelException;

    /**
     * Retrieve all emblem templates associated to a Product per Customer for product conversion 
     * 
     * @param customerID :  customer identification
     * @param productId
     * @param customerSelection
     * @return List
     * @throws ServerArchipelException
     */
    public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long customerID, long productId, int customerSelection)
            throws ServerArchipelException;

    /** Metoda ce intoarce lista de finishing-uri pentru un produs, client si lista de limbi din WEB 
     * @param customerId
     * @param productId
     * @param languages
     * @return
     */
    public ArrayList<FinishingMethod> getAllFinishingMethodsForPwbWeb(long customerId, long productId, WebLanguagesDTO languages) throws ServerArchipelException;

    /** Metoda ce intoarce finishing method-urile mentionate intr-un CPL pentru un produs cu acelasi codul de temperatura ca F.M.
     * @param customerID
     * @param distribPointID
     * @return ArrayList<FinishingMethod>
     * @throws ServerArchipelException 
     */
    public ArrayList<FinishingMethod> getFinishingMethodsFromCPL(long customerID, long productID, long distribPointID, long departmentID,
            long deliveryDate, long sizeDefinitionID) throws ServerArchipelException;

    public ArrayList<ProductSize> getProductSizeFromCPL(long customerID, long productId, long distribPointID, long departmentID, long deliveryDate)
            throws ServerArchipelException;

    public ArrayList<Product> getAllResidentialProductsForPwbWeb(long customerId, WebLanguagesDTO languages) throws ServerArchipelException;

    public abstract void updatePlantProduct(PlantProductSettings plantProduct, long productGroupID, long plantID, boolean status, boolean crbPairScan)
            throws ServerArchipelException;

    public abstract boolean isUniquePoolItem(long productID) throws ServerArchipelException;

    public PlantProductGroupSettings getPlantProductGroupSettings(PlantProductGroupSettings settings) throws ServerArchipelException;

    public void savePlantProductGroupSettings(PlantProductGroupSettings settings) throws ServerArchipelException;

    public boolean existsProductConversionForSourcePlpc(long sourcePlpcId) throws ServerArchipelException;

    public ProductConversionLine getProductLineToConvertTo(long sourcePlpcId, long productConversionID) throws ServerArchipelException;

    public ArrayList getAllMRPCodes(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * The abstract modifier is redundant on an interface method and has no effect; these methods
     * are implicitly public and abstract either way.
     */
    abstract public long addMRPCode(MRPCode mrpCode) throws ServerArchipelException;

    abstract public void deleteMRPCode(long ID) throws ServerArchipelException;

    abstract public void updateMRPCode(MRPCode mrpCode) throws ServerArchipelException;

    abstract public ArrayList getExtendedDTOMRPCode(long id) throws ServerArchipelException;

    abstract public boolean existsMRPCode(MRPCode mrpCode) throws ServerArchipelException;

    abstract public boolean existsProductsHavingThisMRPCode(long mrpCodeId, boolean checkForActive) throws ServerArchipelException;

    abstract public ArrayList getModificationsByRepairType(long repairTypeID) throws ServerArchipelException;

    abstract public FinishingMethod getFinishingMethodMinID() throws ServerArchipelException;

    public ArrayList<WashingProcess> getAllWashingProcesses(long languageID, long productID) throws ServerArchipelException;
    
    public ArrayList<WashingProcess> getAllWashingProcesForWeb(WebLanguagesDTO languages, long productID) throws ServerArchipelException;
    
    public ArrayList<Color> getAllColorsForWeb(WebLanguagesDTO languages) throws ServerArchipelException;

    /**
     * The next overload adds a deliveryDate argument; this one does not take it.
     */
    abstract public int getPLPCBillingMethod(long customerId, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException;

    abstract public int getPLPCBillingMethod(long customerId, long productID, long sizeID, long finishingmethodID, long deliveryDate) throws ServerArchipelException;

    abstract public ArrayList<ProductSize> getSizeDefinitionsForWeb(long productID, long customerID, WebLanguagesDTO languages, int webUserSizeSelection)
            throws ServerArchipelException;

    abstract public ArrayList<ProductFinishingMethod> getFinishingMethodsForWeb(long customerId, long productID, long sizeID, WebLanguagesDTO languages)
            throws ServerArchipelException;

    abstract public SizeDefinition getFirstSize(long productId) throws ServerArchipelException;
    
    abstract public long getFirstSizeNotStar (long customerID, long productID, long finishingmethodID) throws ServerArchipelException;
    
    public List getAllProductWashingProcesses(long productID) throws ServerArchipelException;

    public void updateProductWashingProcesses(long productID, ArrayList productWashingProcesses) throws ServerArchipelException;

    public void deleteProductWashingProcess(long productId, long washingProcessId) throws ServerArchipelException;
    
    public ArrayList getAllProductGroupsForCustomer(long customerId, WebLanguagesDTO languages) throws ServerArchipelException; 
    
    public ArrayList getAllProductsForSearchFieldTable(SelectionCriteria sc, long processedBUID, long customerID, long invoicedBUID, long productGroupID, int productType,
            int orderByCondition, ArrayList allowedTypesOfMerchandize, ArrayList allowedSoilMethods, boolean alsoNotExisting) throws ServerArchipelException;
    
    public Product loadProdForSearchField(String productCode,boolean searchForNotExisting) throws ServerArchipelException;
    
    /**
     * This overload and the next share their first four parameters and differ only in the trailing
     * arguments.
     */
    public ArrayList getAllProductsPerCustomer(long customerId, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts) throws ServerArchipelException;

    public ArrayList getAllProductsPerCustomer(long customerId, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts, boolean isCalledFromORS,  long processingBuID , long internalBuID) throws ServerArchipelException;
    
    public int getPackingSequence(long productId) throws ServerArchipelException;
    
    public boolean fileExist(File file) throws ServerArchipelException;
    
    public ArrayList getAllProductsForTouchScreenSearch(SelectionCriteria sc) throws ServerArchipelException;

	public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException;

	public ArrayList<ProductConvWrInventory> getAllProductConvWrInventories(long productConversionId, int customerSelection, long customerID, long productId, long startDateL)  throws ServerArchipelException;

	public ArrayList getAllSizesForConversion(long customerID, String customerField, long productID) throws ServerArchipelException;
	
	/**
	 * The next overload adds a defaultBusinessUnitID argument. It also drops the explicit public modifier,
	 * which interface methods have anyway.
	 */
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID) throws ServerArchipelException;

	BusinessUnit getProcessingBUByProductGroup(long productID, long customerID, long defaultBusinessUnitID) throws ServerArchipelException;


	public SupplierProduct getSupplierProductForWeb(long productID) throws ServerArchipelException;

	public QualityGrade getGetDefaultSalesGrade(long productId)throws ServerArchipelException;
	
	public boolean checkProductConversionForMoveWearerEmployment(long customerId, long wearerEmploymentID) throws ServerArchipelException;
	
	public DTOProductConversion getProductConversionDTO(long customerID, long productID, boolean addMode, long distributionPointId,boolean ignoreProductConversionStartDate) throws ServerArchipelException;

	public DTOProductConversion getProductConversionDTOForMoveWearerEmployment(long customerId, long productID) throws ServerArchipelException;
	
	public ProductConversionSize getProductConversionSize(long productConversionID, long sourceSizeID)throws ServerArchipelException;
	
	public ProductConversionSize getProductConversionForIssue(long customerID, long sourceProductID, long wearerInventoryID, long sourceSizeDefinitionID,int checkDate, boolean checkSource)throws ServerArchipelException;

	public void updateTurnOverGroupsForProduct(Product product) throws ServerArchipelException;

	public String getBusinessUnitRentForPLPC(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException;

	public void updatePLPCRentBusinessUnitForRQA(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException;

	public boolean isModificationActive(long modificationId) throws ServerArchipelException;
	
	public boolean existsProductConversionForWearerInvProductAndSizeDef(long customerId, long sourceProductId, long destinationProductId,
			long sourceSizeDefId, long destinationSizeDefId, long wearerInvId) throws ServerArchipelException;

	public double getMTheoreticalWeightForPack(long packID, long prodID, long sizeID, long mReferenceDate) throws ServerArchipelException;
	
	public ArrayList getAllFinishingMethodsForConversion(long customerID, String customerField, long productID) throws ServerArchipelException;

	abstract public ArrayList createOrUpdateAllOutOfServiceProduct(ArrayList oosList) throws ServerArchipelException;

	abstract public ArrayList getPhaseOutCPLForDIP(long plpdpID) throws ServerArchipelException;

	public boolean existsPLPCForAllowPreWashProduct(long productId, boolean filterCustomer, boolean filterPLPC,boolean plpcWithPreWash) throws ServerArchipelException;

	abstract public CustomerProductContractModel getCustomerProductContractModel(long customerId, long productId, boolean all) throws ServerArchipelException;

	abstract public List getAllProductContractFinishingMethods(long customerID, long productId, long date,  boolean loadSpecialCharge, boolean excludeConvertedPlpc)throws ServerArchipelException;
	
	abstract public ArrayList getAllProductContractFinishingMethodsAndCheckDefined(long customerId, long prodID, long sizeID) throws ServerArchipelException;
	
	public List getProductContractFinMethInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID) throws ServerArchipelException;
	
	public boolean existSupplierProductsForSupplierModel(long supplierModel_id)throws ServerArchipelException;

	public boolean existActiveOrderingTermsForLevelParent(int level, long parentID)throws ServerArchipelException;

	public boolean existActivePriceTermsForLevelParent(int level, long parentId)throws ServerArchipelException;

	/**
	 * This overload and the one taking (long, long, long, boolean, boolean) have the same arity
	 * and differ only in the last parameter. An argument of type long selects this one; a boolean
	 * selects the other.
	 */
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, long referenceDate, boolean checkDate, long supplierID) throws ServerArchipelException;

	public boolean isSizeStarDefinedForSizeType(long sizeTypeId)throws ServerArchipelException;

	public AggSupplierProductSize getAggSupplierProductsForBackOrderExecution(long boeID, long supplierID, boolean isEmblem)throws ServerArchipelException;
	
	/**
	 * Metoda ce returneaza o marime a marimii corespondente din lista sizelor definite in extended description a supplier product-ului  
	 * @param productID - id-ul produsului
	 * @param aggSupplierProductSizeID 
	 * @return
	 * @throws ServerArchipelException
	 */
	public SizeDefinition getMatchingSizeDefinitionForSupplierProductSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException;

	public ArrayList<AggSupplierProductSize> getAllAggSupplierProductSizes(SelectionCriteria criteria) throws ServerArchipelException;

	public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID) throws ServerArchipelException;

	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException;

	public ArrayList<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(SelectionCriteria criteria) throws ServerArchipelException;
	
	public ArrayList<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(SelectionCriteria criteria) throws ServerArchipelException;
	
	public ArrayList<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine(SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * Metoda ce intoarce toate SizeDefinition pentru un produs si grupul de marimi corespunzator 
	 * @param productId referintea produsului
	 * @param sizeGroupID referinta grupului de marimi 
	 * @return
	 * @throws ServerArchipelException
	 */
	 abstract ArrayList<SizeDefinition> getAllSizeDefinitionsForProductAndGroup(long productId, long sizeGroupID) throws ServerArchipelException;

	 abstract public ArrayList<SizeDefinition> getAllSizeDefForAggSupplierProductNoStar(long productID, long supplierID)throws ServerArchipelException;

	 public boolean hasOrderingTermsLinkedToSupplierProducts(long supplierModelId)throws ServerArchipelException;

	 public boolean hasOrderingTermsLinkedToSupplierProductSizes(long supplierProductId)throws ServerArchipelException;

	 public boolean hasPriceTermsLinkedToSupplierProducts(long supplierModelId)throws ServerArchipelException;

	 public boolean hasPriceTermsLinkedToSupplierProductSizes(long supplierProductId)throws ServerArchipelException;

	/**
	 * Takes a callback for reporting along with many positional long ids, so argument order must
	 * be kept exactly; the compiler cannot catch swapped ids of the same type.
	 */
	public boolean convertProduct(CallbackObject callbackObject, long fromProductID, long intoProductID, long fromSizeID, long intoSizeID, long plantID, long buID, boolean includePriceLists,
			 boolean testRun, boolean isCustomerSelected, long jobRunID)throws ServerArchipelException;

	/**
	 * See the same-named overload above; this one is chosen when the last argument is a boolean.
	 */
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, long referenceDate, boolean checkDate, boolean forExternalSuppliers) throws ServerArchipelException;
	
	public ArrayList<Product> getPhaseInOutProductsForPLPC(long plpcID) throws ServerArchipelException;

	public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelId) throws ServerArchipelException;

	public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID) throws ServerArchipelException;

	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(long productID, long aggSupplierProductID) throws ServerArchipelException;

	public List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(long productID, long supplierModelID) throws ServerArchipelException;

	public List<AggSupplierProductSize> getAggSupplierProductSizesForManualPREQ(long aggSupplierProductID, long laundryProductID, long laundrySizeID) throws ServerArchipelException;
	
	public ArrayList<ProductTransportArticle> getTransportArticlesPerProduct(long productId) throws ServerArchipelException;
	
	public ArrayList<ProductTransportArticle> getTransportArticlesPerProductSize(long productId, long sizeID) throws ServerArchipelException;

	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException;
	
	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeID) throws ServerArchipelException;
	
	public void saveTransportArticlesPerProduct(ArrayList lines) throws ServerArchipelException;
	
	public void saveTransportArticlesPerProductSize(ArrayList lines) throws ServerArchipelException;
	
	public void saveTransportArticlesPerPlantProduct(ArrayList lines) throws ServerArchipelException;
	
	public void saveTransportArticlesPerPlantProductSize(ArrayList lines) throws ServerArchipelException;
	
	public List<TreatmentsPerSubcontractor> getAllTreatmentsTypePerSubcontractor(long subcontractorId) throws ServerArchipelException;

	public List<TreatmentType> getAllExternalAvailableTreatmentsType(long subcontractorID) throws ServerArchipelException;

	public int getPlantProductPackingGroup(long plantId, long productID)throws ServerArchipelException;
	
	abstract public ArrayList<WashingProcess> getWashingProcessesForMachine(long machineId)throws ServerArchipelException;

	public List<Subcontractor> getAllSubcontractorsForCurrentPlant() throws ServerArchipelException;

	abstract public ArrayList<WashingProcess> getWashingProcessesForActiveMachinesOfPlant(long plantId)throws ServerArchipelException;

	public boolean existsMaxCartTransportArticlesPerProduct(long productId)throws ServerArchipelException;

	public boolean existsMaxCartTransportArticlesPerPlantProduct(long plantId, long productId)throws ServerArchipelException;

	public boolean existsMaxCartTransportArticlesPerProductSize(long productId, long sizeDefID) throws ServerArchipelException;

	public boolean existsMaxCartTransportArticlesPerPlantProductSize(long plantId, long productId, long sizeDefID)  throws ServerArchipelException;

	public boolean existsActiveSuppProdWithModificationsForSupplier(long supplierID) throws ServerArchipelException;

	/** Metoda ce returneaza protectia in orasul pentru un product id
	 * @param productID
	 * @return
	 * @throws ServerArchipelException 
	 */
	abstract public int getMaterialMaintenanceProtection(long productID) throws ServerArchipelException;

	/** Metoda ce returneaza true sau false in functie de situatia cand un produs contine configuratie pereche cu cleanroom
	 * @param productID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isProductScanCleanroomPair(long productID) throws ServerArchipelException;

	/** Intoarce product conversion si line uit osize definition pentru un produs de convertit
	 * @param custID
	 * @param destProdID
	 * @param destSizeID
	 * @param wiID
	 * @return
	 * @throws ServerArchipelException
	 */
	abstract public HashMap<ProductSizeDTO, ArrayList<SizeDefinition>> getAllProductConversionForScannedUI(long custID, long destProdID, long destSizeID,
			long wiID) throws ServerArchipelException;

	/**
	 * @param customerID
	 * @return
	 */
	abstract public boolean hasRecordsToPrintingOrderFormReport(long reportParamRunID, long customerID, long distributionPointID) throws ServerArchipelException;
	
	/**Method to return all the size billing groups available for the given product group.
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<SizeBillingGroup> getAllSizeBillingGroupsAvailable(long productGroupID) throws ServerArchipelException;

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

	/**Returns all existing size billing groups for given product group and size code.
	 * @param productGroupID
	 * @param sizeCode
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<SizeBillingGroup> getSizeBillingGroupForSize(long productGroupID, String sizeCode) throws ServerArchipelException;

	/**Update base method. 
	 * @param persistentObject
	 * @throws ServerArchipelException
	 */
	public void updateSizeDefinition(PersistentObject persistentObject) throws ServerArchipelException;

	/**
	 * Method to return size billing group or standard size billing group for given product and size. 
	 * @param productId
	 * @param sizeDefinitionID
	 * @return
	 * @throws ServerArchipelException
	 */
	public SizeBillingGroup getDefaultSizeBillingGroupForProductSize(long productId, long sizeDefinitionID) throws ServerArchipelException;

	/**Method to decide whether the standard size billing group can be set or unset for the given old and new groups. 
	 * @param oldStandardSBGID
	 * @param newStandardSBGID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean canChangeStandardSizeBillingGroup(long oldStandardSBGID, long newStandardSBGID) throws ServerArchipelException;

	/**Method to return true if a given size billing group already being used by a product size or price. 
	 * @param sizeBillingGroupId
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isSizeBillingGroupAlreadyInUse(long sizeBillingGroupId) throws ServerArchipelException;

	/**Method to return true if a given size billing group already being used by a product size of the given product group. 
	 * @param sizeBillingGroupId
	 * @param productGroupId
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isSizeBillingGroupAlreadyInUseWithinProductGroup(long sizeBillingGroupId, long productGroupId) throws ServerArchipelException;

	/** Updates the field allowNonContractProducts for the components products.
	 * @param contractID
	 * @param allowNonContractProducts
	 * @throws ServerArchipelException
	 */
	public void updateContractForComponentsProducts(long contractID, boolean allowNonContractProducts) throws ServerArchipelException;

	/** Returns the id of the customer's active standard product list line for the product,
	 * or -1 if there is none or the customer's client filter setting is not 2.
	 * @param customerID
	 * @param productID
	 * @return
	 * @throws ServerArchipelException
	 */
	public long getExistingStandardProduct(long customerID, long productID) throws ServerArchipelException;

	/**Method to return Finishing Methods from only given product(garment) and customer.
	 * Filter by client also, as the customer's client filter setting says.
	 * @param customerID
	 * @param productID
	 * @param languages
	 * @param clientID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<FinishingMethod> getFinishingMethodsPerProductForClientFilter(long customerID, long productID, WebLanguagesDTO languages, long clientID)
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
	 * @param itemID
	 * @param rag
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<UniqueItemFabricCharge> getUniqueItemFabricCharge(long itemID, boolean rag) throws ServerArchipelException;

	/**
	 * This is a three-argument overload of getMerchandiseGarmentsPerCustomer; the two-argument
	 * form takes no excludeConvertedPlpc flag.
	 */
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerId, int billingMethod, boolean excludeConvertedPlpc) throws ServerArchipelException;
	
	public boolean existsSupplierOrderingTermsForDelDay(long id)throws ServerArchipelException;
	                    
	public boolean existsSupplierPriceTermsForDelDay(long id)throws ServerArchipelException;
	
	public boolean existsSupplierForDelDay(SupplierDelDays supplierDelDays)throws ServerArchipelException;
	
	public int getTypeOfMerchandiseForContractProduct(long contractProductID) throws ServerArchipelException;

	public EmblemTemplate getEmblemTemplate(long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException;
	
	public ProductListPerCustomer getProductListPerCustomerBasicInfo(long deliveryDateL, long customerID, long productID, long sizeID, 
			long finishingmethodID) throws ServerArchipelException;
	/**
	 * Metoda ce returneaza (true) doar daca exista un produs de un tip de marfa permis pentru business unit-ul procesator sau pentru clienta
	 * @param processedBUID
	 * @param customerId
	 * @param allowedTypesOfMerchandize
	 */
	public boolean existsProductForSearchField(long processedBUID, long customerId,  List allowedTypesOfMerchandize) throws ServerArchipelException;
	
	public boolean isSeasonLinkedToSDL(long plpc_id)throws ServerArchipelException;
	
	/**
	 * Metoda ce returneaza doar produsele care apartin grupelor de produs Home Care sau Job Concept sau CMT 
	 * @param customerId
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getMerchandiseGarmentsPerCustomerForReplacement(long customerId) throws ServerArchipelException;
	
	public List<Product> getProductsForActiveStockLocations(long customerID) throws ServerArchipelException;

    public boolean existsPlpcWithSpecificBulkPackingTypeUpdated(long productID)throws ServerArchipelException;

	public ArrayList getAllPlpcForCustomer(long customerId)throws ServerArchipelException;

	public List<Product> getActivePLPCProducts(long customerId, List<Integer> allowedMerchandiseTypes, long deliveryDate, SelectionCriteria selectionCriteria) throws ServerArchipelException;

	public List<Product> getAllProductContentForCabinetService(long customerID)throws ServerArchipelException;

	/**Method to return specific weighing category from database.
	 * Used eager loading for  1..n relations
	 * @param weighingCategoryId
	 * @return
	 * @throws ServerArchipelException
	 */
    WeighingCategory loadWeighingCategoryForWeighingCategoryDialog(long weighingCategoryId) throws ServerArchipelException;
    
	public List<ProductListPerCustomer> getActivePLPCWithBudgetProtectionForCustomer(long customerID)throws ServerArchipelException;
	
	/** Methods returns FactorsBM6 for given PLPC id and current date. Searches build-up also. */

	public FactorsBM6 getBM6CurrentFactors(long plpcId)throws ServerArchipelException;
	
	/** Method to return the countCirculationInventoryBasedOnSDL from database, if it exists.*/

    long getCirculationInventoryBasedOnActiveSDL(long plpcID)throws ServerArchipelException;
	
	/** Method to return factors for given level and parameters.*/

    FactorsBM6 getFactorsBM6Level(FactorsBM6.BM6Levels levelBM6, Long productGroupId, Long productId, Long plantId)throws ServerArchipelException;
	
	/**Method to return true if is a BM6 customer on current date, false otherwise.*/
	
	public boolean isBM6Customer(long customerId)throws ServerArchipelException;

	/**Method to return all common finishing methods between list of products, except finishing methods already attached to products.
	 * @param productIDs
	 * @param finishingMethodIDs
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<FinishingMethod> getCommonFinishingMethodsForMultipleProductsExcludingAlreadyFMs(Set<Long> productIDs,
			Set<Long> finishingMethodIDs)  throws ServerArchipelException;
	
	/**Returns all products without BM1 connection for the given customer. */

	public List<Product> getProductsWithNoRentBM1CPWMax(long customerID) throws ServerArchipelException;

	/**Returns all size definitions without BM1 connection for the given customer and product.*/

	public List<SizeDefinition> getSizeDefinitionsWithNoRentBM1CPWMax(long customerID, long productID) throws ServerArchipelException;
	
	/**Returns all finishing methods without BM1 connection for the given customer, product and size.*/
	
	public List<FinishingMethod> getFinishingMethodsWithNoRentBM1CPWMax(long customerID, long productID, long sizeID) throws ServerArchipelException;
	
    /**Method to return product image in MUA environment. Used mainly by good budget orders for list of garments.
     * @param productId
     * @return
     * @throws ServerArchipelException
     */
	public InternalImage getMUAProductImage(long productId) throws ServerArchipelException;
	
	/**
	 * Returns an int count; its meaning is up to the implementation.
	 */
	public int writeCustomersToBeProcessed( List<Long> customerIDsList, int filterOn, long jobRunID, long sourceProductID, long destProductID, long sourceSizeID, long destSizeID)throws ServerArchipelException;

    public long getNextProductConversionJobRunId()throws ServerArchipelException;

    public String getAXAPTAProductStatus(long productId)throws ServerArchipelException;

    /**
     * The return type is void, so the only way to signal that deletion is not allowed is the
     * declared exception.
     */
    public void canDeleteProductSize(ProductSize productSize)throws ServerArchipelException;

    public void deleteCheckProductConversionRun()throws ServerArchipelException;

    public DTOCodeDesc getOrCreateCheckProductConversionRunRecord()throws ServerArchipelException;

    public boolean existActivePLPC(long customerId, long productID, long sizeDefinitionID, long finishingMethodID)throws ServerArchipelException;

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
     * The list of allowed merchandise types holds boxed Integers, so int values are autoboxed when the list
     * is built.
     */
    public boolean hasActivePLPCProducts(long customerID,List<Integer> allowedMerchandiseTypes)throws ServerArchipelException;
    
    }//end interface IProductMgr
