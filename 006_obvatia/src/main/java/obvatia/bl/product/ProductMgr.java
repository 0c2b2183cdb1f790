/*
 * Serves as the server-side product manager. Most methods pass their arguments to one of the
 * injected PD data-access objects, or to productService, and return the result unchanged. Some
 * methods add their own logic: they turn long-encoded dates into java.sql.Date with ABSDateUtils,
 * drop size or finishing-method entries coded "*", validate size types before writing, refuse
 * finishing-method deletions still used in four tables, and write a weekly variations CSV. The PD
 * fields and the two settings helpers are the state all methods share. Product writes go from
 * updateProduct through the proxy into storeProduct, which prepares the sizes before
 * pdProduct.store.
 */
package obvatia.bl.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.BudgetProtectionHelper;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerProductContractModel;
import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LeanLiftProcedures;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItemFabricCharge;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.bm6.PDProductGroupBM6;
import obvatia.dal.contract.PDContract;
import obvatia.dal.customer.PDProductConvWrInventory;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductConversionCPL;
import obvatia.dal.customer.PDProductConversionLine;
import obvatia.dal.customer.PDProductConversionSize;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.ors.PDPackContentsAlternative;
import obvatia.dal.ors.PDProductORPack;
import obvatia.dal.product.PDAggSupplierOrderingTerms;
import obvatia.dal.product.PDAggSupplierPriceTerms;
import obvatia.dal.product.PDAggSupplierProduct;
import obvatia.dal.product.PDAggSupplierProductSize;
import obvatia.dal.product.PDAlternativeSizeDefinition;
import obvatia.dal.product.PDCatalogue;
import obvatia.dal.product.PDColor;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDMRPCode;
import obvatia.dal.product.PDMUAProductImage;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDModificationGroup;
import obvatia.dal.product.PDOutOfServiceProduct;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDPlantProdSettingsFlexField;
import obvatia.dal.product.PDPlantProduct;
import obvatia.dal.product.PDPlantProductGroupSettings;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.dal.product.PDPlantProductSizeSettings;
import obvatia.dal.product.PDPlantProductSizeTranspArticle;
import obvatia.dal.product.PDPlantProductTransportArticle;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDProductRanking;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDProductSizePerSupProduct;
import obvatia.dal.product.PDProductSizeTransportArticle;
import obvatia.dal.product.PDProductTransportArticle;
import obvatia.dal.product.PDProductWashingProcess;
import obvatia.dal.product.PDQualityTestType;
import obvatia.dal.product.PDQualityTestTypePerBU;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDSizeType;
import obvatia.dal.product.PDSubcontractor;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.product.PDSupplierModel;
import obvatia.dal.product.PDSupplierProduct;
import obvatia.dal.product.PDTreatmentType;
import obvatia.dal.product.PDTreatmentTypePerBU;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dal.product.ProductTablePDHelper;
import obvatia.dal.scan.PDUniqueItemFabricCharge;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.product.DTOProductConversion;
import obvatia.dto.product.DTOProductSearchCriteria;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.dto.ra.ProductSizeDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.HelperTools;
import obvatia.util.InternalImage;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Service
@AbsTransactional

public class ProductMgr extends GenericManager implements IProductMgr {

	/**
	 * Data-access objects that the methods below hand their work to. Most calls pass the caller's
	 * arguments through unchanged, so the query and filter logic lives in these PD classes and not
	 * in this manager.
	 */
	private PDProductGroup pdProductGroup;
	private PDWeighingCategory pdWeighingCategory;
	private PDProduct pdProduct;
	private PDSizeDefinition pdSizeDefinition;
	private PDProductORPack pdProductORPack;
	private PDSizeType pdSizeType;
	private PDFinishingMethod pdFinishingMethod;
	private PDColor pdColor;
	private PDSupplier pdSupplier;
	private PDWashingProcess pdWashingProcess;
	private PDProductWashingProcess pdProductWashingProcess;
	private PDPackContents pdPackContents;
	private PDPackContentsAlternative pdPackContentsAlternative;
	private PDProductSize pdProductSize;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDStandardDelivery pdStandardDelivery;
	private PDModification pdModification;
	private PDModificationGroup pdModificationGroup;
	private PDSupplierProduct pdSupplierProduct;
	private PDPlantProduct pdPlantProduct;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDProductSizePerSupProduct pdProductSizePerSupProduct;
	private PDPlantProductSettings pdPlantProductSettings;
	private PDPlantProductSizeSettings pdPlantProductSizeSettings;
	private PDQualityTestType pdQualityTestType;
	private PDQualityTestTypePerBU pdQualityTestTypePerBU;
	private PDTreatmentType pdTreatmentType;
	private PDTreatmentTypePerBU pdTreatmentTypePerBU;
	private PDAlternativeSizeDefinition pdAlternativeSizeDefinition;
	private PDCatalogue pdCatalogue;
	private PDProductConversion pdProductConversion;
	private PDProductConversionSize pdProductConversionSize;
	private PDPlantProductGroupSettings pdPlantProductGroupSettings;
	private PDProductConversionLine pdProductConversionLine;
	private PDProductConvWrInventory pdProductConvWrInventory;
	private PDMRPCode pdMRPCode;
	private PDProductRanking pdProductRanking;
	private PDOutOfServiceProduct pdOutOfServiceProduct;
	private PDProductConversionCPL pdProductConversionCPL;
	private PDSupplierModel pdSupplierModel;
	private PDAggSupplierProduct pdAggSupplierProduct;
	private PDAggSupplierProductSize pdAggSupplierProductSize;
	private PDAggSupplierOrderingTerms pdAggSupplierOrderingTerms;
	private PDAggSupplierPriceTerms pdAggSupplierPriceTerms;
	private PDProductTransportArticle pdProductTransportArticle;
	private PDProductSizeTransportArticle pdProductSizeTransportArticle;
	private PDPlantProductTransportArticle pdPlantProductTransportArticle;
	private PDPlantProductSizeTranspArticle pdPlantProductSizeTranspArticle;
	private PDSubcontractor pdSubcontractor;
	private PDSizeBillingGroup pdSizeBillingGroup;
	private PDContract pdContract;
	private PDUniqueItemFabricCharge pdUniqueItemFabricCharge;
	private PDProductGroupBM6 pdProductGroupBM6;
	private PDMUAProductImage pdMUAProductImage;
	private PDPlantProdSettingsFlexField pdPlantProdSettingsFlexField;
	
	/**
	 * Provides the company short name, which saveOrUpdatePlantProductSettings compares with
	 * CustomerCode.AMM to decide whether customer product lists are updated as well.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
	/**
	 * Answers module checks for BUDGETPROTECTION and CHARGESPECIALSIZE, and reads the
	 * EXPORTCHARSET and EXPWEEKLYVARIATIONS settings that the weekly export uses.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@Override
	public ArrayList getAllLinkWeighingCategorys(SelectionCriteria sc) throws ServerArchipelException {
		return pdWeighingCategory.getAllLinkWeighingCategorys(sc);
	}
	
	/**
	 * A null exclude flag becomes false. The two booleans reach pdProduct in the opposite order
	 * from this method's parameters: the exclude flag first, then checkInternalBU.
	 */
	@Override
	public PersistentObject getInvoiceBusinessUnitForProduct(long customerID, long productID, boolean checkInternalBU, Boolean excludeFilterForCurrentBUCustomerActivities) throws ServerArchipelException {
		return pdProduct.getInvoiceBusinessUnit(customerID, productID, excludeFilterForCurrentBUCustomerActivities != null ? excludeFilterForCurrentBUCustomerActivities : false, checkInternalBU);
	}
	
	@Override
	public PersistentObject getInternalProcessingBusinessUnitForProduct(long processBusinessUnitId, long customerID, long productID)  throws ServerArchipelException {
		return pdProduct.getInternalProcessingBusinessUnitForProduct(processBusinessUnitId, customerID, productID);
	}
	
	/**
	 * Needs one product to derive the invoice business unit from. It first tries the first product
	 * of the distribution point's delivery standard with this sequence number, and then the first
	 * product on the customer's product list. Example: the delivery standard gives 0 and the
	 * customer list gives 512, so the unit comes from product 512 through the five-argument
	 * overload.
	 */
	@Override
	public PersistentObject getInvoiceBusinessUnitForProduct(long customerID, long distributionPointID, byte sequenceNumber, Boolean excludeFilterForCurrentBUCustomerActivities) throws ServerArchipelException {
		long productID = pdStandardDelivery.getFirstProductOfDeliveryStandard(distributionPointID, sequenceNumber); 
		if (productID>0) {
			// The exclude flag goes in the customer activities position, as in the fallback below.
			return pdProduct.getInvoiceBusinessUnit(customerID, productID, excludeFilterForCurrentBUCustomerActivities != null ? excludeFilterForCurrentBUCustomerActivities : false, false);
		}
		else {
			productID = pdProductListPerCustomer.getFirstProductOfProductListPerCustomer(customerID);
			if (productID>0)
				return pdProduct.getInvoiceBusinessUnit(customerID, productID, excludeFilterForCurrentBUCustomerActivities != null ? excludeFilterForCurrentBUCustomerActivities : false, false, false);
			// Neither lookup gave a positive product ID, so null is returned instead of a business
			// unit.
			return null;
		}
	}
	
	@Override
	public ArrayList getAllProductsPerCustomer(DTOProductSearchCriteria dtoProductSearchCriteria) throws ServerArchipelException {
		return pdProduct.getProductListPerCustomer(dtoProductSearchCriteria);
	}
	
	@Override
	public ArrayList getAllProductsPerCustomer(long businessUnitID, long customerID, boolean onlyActive, boolean checkInvoiceBU, ArrayList allowedTypesOfMerchandise) throws ServerArchipelException {
		// customerID and businessUnitID change places compared with this method's parameters, and
		// the remaining arguments go through in order.
		return pdProduct.getProductListPerCustomer(customerID, businessUnitID, onlyActive, checkInvoiceBU, allowedTypesOfMerchandise);
	}

	/**
	 * The delivery date arrives as a long and is converted before the query. The PD call takes
	 * customerID ahead of the two business unit IDs.
	 */
	@Override
	public ArrayList getAllProductsPerCustomer(long businessUnitID, long invoiceBusinessUnitID, long customerID, boolean onlyActive, boolean checkCleanCount, long deliveryDateL) throws ServerArchipelException {
		Date deliveryDate =  ABSDateUtils.fromLongToDate(deliveryDateL);
		return pdProduct.getProductListPerCustomer(customerID, businessUnitID, invoiceBusinessUnitID, onlyActive, checkCleanCount, deliveryDate);
	}
	
	@Override
	public ArrayList getAllProductsPerCustomerForStock(long businessUnitID, long customerID, boolean onlyActive) throws ServerArchipelException {
		return pdProduct.getAllProductsPerCustomerForStock(businessUnitID, customerID, onlyActive);
	}
	
	/**
	 * The nullable onlyActive Boolean is forwarded as it is, null included, together with the
	 * merchandise-type, billing-method and pool-product filters.
	 */
	@Override
	public ArrayList getAllProductsPerCustomer(long customerID, long businessUnitID, Boolean onlyActive,
			ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts) throws ServerArchipelException {
		return pdProduct.getProductListPerCustomer(customerID, businessUnitID, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, uniquePoolProducts);
	}
	
	/*
	 * It differs from the other because of only one extra parameter
	 */
	@Override
	public ArrayList getAllProductsPerCustomer(long customerID, long businessUnitID, Boolean onlyActive,
			ArrayList allowedMerchandizeTypes, boolean activeProducts) throws ServerArchipelException {
		return pdProduct.getProductListPerCustomer(customerID, businessUnitID, onlyActive, allowedMerchandizeTypes, activeProducts);
	}
	
	/**
	 * Adds the ORS-call flag and the processing and internal business unit IDs to the basic
	 * per-customer product query.
	 */
	@Override 
	public ArrayList getAllProductsPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts, boolean isCalledFromORS, long processingBuID, long internalBuID) throws ServerArchipelException {
		return pdProduct.getProductListPerCustomer(customerID, businessUnitID, onlyActive, allowedMerchandizeTypes, activeProducts, isCalledFromORS, processingBuID, internalBuID);
	}

	
	@Override
	public ArrayList getAllProductsTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
		return pdProduct.getAllProductsTurnoverGroups(sc);
	}
	
	/**
	 * Returns the type of merchandise stored for one PLPC as an int; storeProduct treats value 1
	 * specially when budget protection is on.
	 */
	@Override
	public int getTypeOfMerchandiseFromPLPC(long plpcID) throws ServerArchipelException {
		return pdProductListPerCustomer.getTypeOfMerchandiseFromPLPC(plpcID);
	}

	/**
	 * Forwards excludeConvertedPlpc, so the caller decides whether converted PLPC lines take part
	 * in the minimal list.
	 */
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException {
		return pdProduct.getMerchandiseGarmentsPerCustomerMinimalInfo(customerID, excludeConvertedPlpc);
	}
	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerForReplacement(long customerID) throws ServerArchipelException {
		return pdProduct.getMerchandiseGarmentsPerCustomerForReplacement(customerID);
	}
	
	@Override
	public ArrayList getAllProductsOrModels(SelectionCriteria sc, long buID) throws ServerArchipelException {
		return pdProduct.getCollection(sc, buID);
	}

	/**
	 * Convenience overload fixed to updateOldProduct=true, which takes the single pdProduct.load
	 * path instead of the split information-and-details load.
	 */
	@Override
	public PersistentObject getProduct(long id) throws ServerArchipelException {
		return getProduct(id, true);
	}
	
	/**
	 * Builds a Product that carries only the ID and fills it in place. With updateOldProduct set,
	 * one pdProduct.load call does the work; otherwise loadInformation runs and then loadDetails.
	 * The same object is returned, so callers see only what those loads set.
	 */
	@Override
	public PersistentObject getProduct(long id, boolean updateOldProduct) throws ServerArchipelException {
		Product product = new Product(id);
		
		if(updateOldProduct){
			pdProduct.load(product);
		}else{
			pdProduct.loadInformation(product);
			pdProduct.loadDetails(product);
		}
		
		return product;
	}
	
	/**
	 * Loads the base info first, then the product details with the first detail flag set to true
	 * and the caller's finishing-method-charge flag.
	 */
	@Override
	public PersistentObject getProductComplete(long id, boolean loadProductFinishingMethodCharge) throws ServerArchipelException {
		Product product = new Product(id);
		pdProduct.loadInfo(product);
		pdProduct.loadProductDetails(product, true, loadProductFinishingMethodCharge);
		// The ranking is filled only when one of the two earlier loads attached a ranking object;
		// a product without one comes back with null there.
		if(product.getProductRanking()!=null)
		{
			pdProductRanking.load(product.getProductRanking());
		}
		return product;
	}

	@Override
	public boolean hasModels(long productID) throws ServerArchipelException {
		return pdProduct.hasModels(productID);
	}
	
	/**
	 * Tries the ID as an ORS pack first. An exception of any kind from that load falls back to a
	 * plain Product with the same ID. Callers get a PersistentObject and must check its runtime
	 * type to know which path was taken.
	 */
	@Override
	public PersistentObject getProductInfo(long id) throws ServerArchipelException {
		PersistentObject object;
		Product product = null;
		try {
			object = new ProductORPack(id);
			pdProductORPack.loadInfo((ProductORPack)object, false);
		}
		catch(Exception ex) {
			object = new Product(id);
		}
		// Runs on both paths, so product-level info is loaded onto the pack object as well as onto
		// the plain product.
		pdProduct.loadInfo((Product) object);

		return object;
	}

	/**
	 * Inserts the product and returns the ID that pdProduct.create reports; doCommit requests a
	 * commit when the method completes.
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public long addProduct(PersistentObject obj) throws ServerArchipelException {
		return pdProduct.create((Product)obj);
	}

	/**
	 * By the usual meaning of SUPPORTS, this joins a caller's transaction if there is one and does
	 * not start its own. The write itself happens in storeProduct, which declares its own commit
	 * setting.
	 */
	@AbsTransactional(propagation=AbsPropagation.SUPPORTS)
	@Override
	public void updateProduct(PersistentObject obj) throws ServerArchipelException {
		// Goes through runThroughProxy instead of calling this.storeProduct directly. A call on
		// this would not pass through the Spring proxy, so storeProduct's @AbsTransactional
		// setting would not be applied.
		runThroughProxy(this).storeProduct(obj);
	}
	
	/**
	 * Prepares and writes a product. Sizes are sorted and given size billing groups when at least
	 * one of them is flagged other than 'X'. Budget-protection steps run for type of merchandise 1
	 * when that module is on. pdProduct.store runs last, so it sees both adjustments.
	 */
	@AbsTransactional(doCommit=true)
	public void storeProduct(PersistentObject obj) throws ServerArchipelException {

		Product product =(Product)obj ;

		if (product.getAllProductSizes()!=null){
			// When every size is flagged 'X', the sizes keep their current order and no billing
			// groups are reassigned. A null size list skips this block entirely.
			boolean anyChangeOnProductSize = product.getAllProductSizes().stream().anyMatch(ps -> (ps).getDbFlag() != 'X');
			if (anyChangeOnProductSize){
				//Sort the sizes by sequence number, then by database flag
				Comparator<ProductSize> compareBySequenceAndFlags = 
					    Comparator.comparing(ProductSize::getSequenceNumber).thenComparing(ProductSize::getDbFlag);

				// Sorts the product's own list in place before the billing groups are set. Flags
				// compare by char code. Example: two sizes with sequence 3 flagged 'X' and 'D' end
				// with 'D' first, because 'D' (68) sorts before 'X' (88).
				Collections.sort(product.getAllProductSizes(), compareBySequenceAndFlags);
				productService.setSizeBillingGroupForProductSize(product.getAllProductSizes());
			}
		}
		// The module check is made on every store call. The helper below is fetched from the bean
		// container at the moment it is needed and is not held in a field.
		boolean hasBudgetProtection = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
		
		if (hasBudgetProtection && product.getTypeOfMerchandise() == 1) {
			// Runs before pdProduct.store, so whatever the helper changes on the product is
			// included in the write.
			Main.getBean(BudgetProtectionHelper.class).actionsBeforeStoreProduct(product);
		}
		pdProduct.store(product);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void deleteProduct(long id) throws ServerArchipelException {
		pdProduct.remove(id);
	}
   
	/**
	 * Fetches ProductTablePDHelper from the container on each call and forwards every filter
	 * unchanged; the dynamic search query is built there.
	 */
	@Override
	public ArrayList getAllProductsForSearchFieldTable(SelectionCriteria sc, long processedBUID, long customerID, long invoicedBUID, long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandize, ArrayList allowedSoilMethods, boolean alsoNotExisting)  throws ServerArchipelException{
		ProductTablePDHelper pdProductTableHelper = Main.getBean(ProductTablePDHelper.class);
		return pdProductTableHelper.dynamicGetCollectionForSearchField(sc, processedBUID, customerID, invoicedBUID, productGroupID, productType, orderByCondition, allowedTypesOfMerchandize, allowedSoilMethods, alsoNotExisting);
	}
	
	@Override
	public boolean isProductAPackContent(long productID) throws ServerArchipelException {
		return pdPackContents.isProductaPackContent( productID);
	}

	@Override
	public ArrayList getPackContentsWithNoPLPC(long packID, long customerID) throws ServerArchipelException {
		return pdPackContents.getPackContentsWithNoPLPC(packID, customerID);
	}

	/**
	 * Wraps the size load in two LocalDateTime readings and logs the elapsed milliseconds with
	 * both instants. The list from pdProductSize.loadAll is returned as loaded, so the timing
	 * changes nothing in the result.
	 */
	@Override
	public List<ProductSize> getAllSizeDefinitionsForProduct(long productID) throws ServerArchipelException {
		
		LocalDateTime begin = LocalDateTime.now();
		List<ProductSize> allSizeDefinitionsForProduct = pdProductSize.loadAll(productID);
		LocalDateTime end = LocalDateTime.now();
		logger.info("getAllSizeDefinitionsForProduct() took: "+begin.until(end, ChronoUnit.MILLIS)+" milliseconds ("+begin+"->"+end+").");
		return allSizeDefinitionsForProduct;
	}
	
	/**
	 * Keeps the sizes whose size grouping code has the given ID, and sizes without a grouping code
	 * never match. Example: sizes in groups 4, 4 and 9 with sizeGroupID 4 give two entries. A null
	 * load returns null, and no match returns an empty list.
	 */
	@Override
	public ArrayList<SizeDefinition> getAllSizeDefinitionsForProductAndGroup(long productID, long sizeGroupID) throws ServerArchipelException {
		List<ProductSize> al = pdProductSize.loadAll(productID);
		if(al==null)
			return null;
		ArrayList<SizeDefinition> dataForSizeGroup = new ArrayList<>();
		for(ProductSize ps : al) {
			if(ps.getSizeGroupingCode()!=null && ps.getSizeGroupingCode().getID()==sizeGroupID) {
				// ProductSize instances can go into a SizeDefinition list because the compiler
				// accepts them as SizeDefinition.
				dataForSizeGroup.add(ps);
			}
		}
		return dataForSizeGroup;
	}
	
	@Override
	public Product loadProdForSearchField(String productCode, boolean searchForNotExisting) throws ServerArchipelException{
		return pdProduct.loadProdForSearchField(productCode, searchForNotExisting);
	}
	
	/**
	 * Passes -1L for two ID arguments and false for three flags. Only the product, the price-list
	 * customer and the finishing-method IDs come from the caller, and a null result is handed back
	 * unchanged.
	 */
	@Override
	public ArrayList getAllProductSizesInPriceListPerCustomer(long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
		ArrayList al = pdProductSize.loadAll(productID, -1L, -1L, false, false, false, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID);
		if(al==null)
			return null;
		return al;
	}

	/**
	 * productService builds the size list without the star entry.
	 */
	@Override
	public ArrayList getAllSizeDefinitionsForProductWithoutStar(long productID) throws ServerArchipelException {
		return productService.getAllSizeDefinitionsForProductWithoutStar(productID);
	}
	
	/**
	 * Forwards the emblem-only flag and the product group ID as filters on the size type's
	 * definitions.
	 */
	@Override
	public ArrayList getAllSizeDefinitionsForSizeType(long sizeTypeID, boolean onlyForEmblems, long productGroupID) throws ServerArchipelException {
		return pdSizeType.loadAllSizeDefinitions(sizeTypeID, onlyForEmblems, productGroupID);
	}

	/**
	 * Removes the star entry (code "*") from the supplier's size definitions and keeps the rest in
	 * their loaded order. Example: codes S, *, XL give S and XL. A null load returns null, and the
	 * new list is sized to the loaded one.
	 */
	@Override
	public ArrayList getAllSizeDefForProductPerSupplierNoStar(long productID, long supplierID) throws ServerArchipelException {
		ArrayList al = pdProductSize.getAllSizeDefForProductPerSupplierNoStar(productID, supplierID);
		if(al==null)
			return null;
		Iterator it = al.iterator();
		ArrayList sizeDefinitions = new ArrayList(al.size());
		while(it.hasNext()){
			SizeDefinition ps = (SizeDefinition)it.next();
			// The constant goes first in equals, so a definition with a null code passes the test
			// and is kept.
			if(!"*".equals(ps.getCode())) {
				sizeDefinitions.add(ps);
			}
		}
		return sizeDefinitions;
	}

	/**
	 * Creates a SizeType with only the ID, lets pdSizeType.load fill it, and returns the same
	 * instance.
	 */
	@Override
	public PersistentObject getSizeType(long id) throws ServerArchipelException {
		SizeType sizeType = new SizeType(id);
		pdSizeType.load(sizeType);
		return sizeType;
	}
	
	/**
	 * Unless the session is a conversion session, the size type is checked before create. It is
	 * rejected with msgYou_should_define_at when getSizeDefinitions(true) is null or
	 * getSizeDefinitions(false) is empty. It is rejected with msgAt_least_one_size when the true
	 * list is empty and the false list holds exactly one entry. Conversion sessions skip both
	 * checks.
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public long addSizeType(PersistentObject obj) throws ServerArchipelException {
		if (!getSession().isConversion()) {
			SizeType st = (SizeType) obj;
			if (st.getSizeDefinitions(true) == null || st.getSizeDefinitions(false).isEmpty())
				throw new ServerArchipelException(getResourceBundle().getString("msgYou_should_define_at"),"");
			
			if(st.getSizeDefinitions(true).isEmpty() && st.getSizeDefinitions(false).size() == 1) 
				throw new ServerArchipelException(getResourceBundle().getString("msgAt_least_one_size"),"");
		}
		return pdSizeType.create((SizeType)obj);
	}
	
	/**
	 * Runs the same two checks as addSizeType and then a third. The false list must hold at least
	 * one definition that is neither flagged 'D' nor coded "*". Without one, the error is
	 * msgAt_least_one_size when a star entry not flagged 'D' was seen and the false list is longer
	 * than the true list, and msgYou_should_define_at in every other case.
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void updateSizeType(PersistentObject obj) throws ServerArchipelException {
		if (!getSession().isConversion()) {
			SizeType st = (SizeType) obj;
			if (st.getSizeDefinitions(true) == null || st.getSizeDefinitions(false).isEmpty())
				throw new ServerArchipelException(getResourceBundle().getString("msgYou_should_define_at"),"");
			
			if(st.getSizeDefinitions(true).isEmpty() && st.getSizeDefinitions(false).size() == 1) 
				throw new ServerArchipelException(getResourceBundle().getString("msgAt_least_one_size"),"");
	
			boolean found = false;
			Iterator it = st.getSizeDefinitions(false).iterator();
			SizeTypeSizeDefinition sdStar = null;
			// The scan stops at the first qualifying definition, so sdStar is recorded only when
			// the star comes before it. When nothing qualifies, the whole list is scanned.
			// Example: "*" flagged 'X' and "L" flagged 'D', with an empty true list: nothing
			// qualifies, 2 > 0 and the star is not deleted, so msgAt_least_one_size is thrown.
			while(it.hasNext() && !found) {
				SizeTypeSizeDefinition sd = (SizeTypeSizeDefinition) it.next();
				found = (sd.getDbFlag() != 'D' && !"*".equals(sd.getCode()));
				if ("*".equals(sd.getCode()))
					sdStar = sd;
			}
			if (!found) {
				if (st.getSizeDefinitions(false).size() > st.getSizeDefinitions(true).size() && sdStar != null && sdStar.getDbFlag() != 'D' )
					throw new ServerArchipelException(getResourceBundle().getString("msgAt_least_one_size"),"");
				throw new ServerArchipelException(getResourceBundle().getString("msgYou_should_define_at"),"");
			}
		}	
		pdSizeType.store((SizeType)obj);
	}


	@AbsTransactional(doCommit=true)
	@Override
	public void deleteSizeType(long id) throws ServerArchipelException {
		pdSizeType.remove(id);
	}

	/**
	 * Object caching is started on the transaction with CacheManager.OBJECTS before the collection
	 * is loaded, so it is active throughout that load.
	 */
	@Override
	public Collection getAllSizeTypes(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdSizeType.getCollection(sc);
	}
	
	@Override
	public boolean existsProductFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException {
		return pdProductFinishingMethod.existsFinMethodSize(productID, finishingMethodID);
	}

	@Override
	public boolean existsProductSize(long productID, long sizeID) throws ServerArchipelException {
		return pdProductSize.existsProductSize(productID , sizeID);
	}

	/**
	 * Returns the product's finishing-method links unfiltered. The star finishing method is not
	 * removed here, unlike the variants that go through productService.
	 */
	@Override
	public List getAllFinishingMethodsForProduct(long productID) throws ServerArchipelException {

		return pdProductFinishingMethod.loadAll(productID);
	}

	@Override
	public ArrayList getAllFinishingMethodsForProductWithoutSpecialCharge(long productID) throws ServerArchipelException {
		return productService.getAllFinishingMethodsForProductWithoutSpecialCharge(productID);
	}

	/**
	 * Passes false for both flags and adds the price-list customer and size-definition IDs as
	 * filters.
	 */
	@Override
	public ArrayList getAllProductFinMethWithoutSpChInPriceListPerCustomer(long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID) throws ServerArchipelException {
		return pdProductFinishingMethod.loadAll(productID, false, false, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_SizeDefID);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public long addPackContents(PersistentObject obj) throws ServerArchipelException {

		return pdPackContents.create((PackContents)obj);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void updatePackContents(PersistentObject obj) throws ServerArchipelException {

		pdPackContents.store((PackContents)obj);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void deletePackContents(long id) throws ServerArchipelException {
		pdPackContents.remove(id);
	}


	/**
	 * Each finishing method flagged 'D' is checked against four tables for active lines. Methods
	 * still in use are taken out of the list and a warning naming them is built. The remaining
	 * entries are stored, and any warning text is thrown as a WarningException on the way out.
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void updateProductFinishingMethods(long productID, ArrayList productFinishingMethods) throws ServerArchipelException {
		// These four flags are reassigned for each deleted method and are only read inside that
		// iteration.
		boolean foundInPRODUCTLISTPERCUSTOMER = false, foundInPRODUCTLISTPERDISTRIBPOINT = false, 
			foundInDELIVERYVARIATIONS = false, foundInWEARERINVENTORY = false;
		String strWarningT = "";
		try {
			Iterator it = productFinishingMethods.iterator();
			while(it.hasNext()) {
				ProductFinishingMethod fm = (ProductFinishingMethod) it.next(); 
				if(fm.getDbFlag()=='D') {
					// The same product, method ID and -1L go to four checks that differ only in
					// table name. All four run even when an earlier one already found lines,
					// because composePSFMErrorMessage needs every flag.
					foundInPRODUCTLISTPERCUSTOMER = pdProduct.checkForActiveLines("PRODUCTLISTPERCUSTOMER", productID, fm.getID(), -1L);

					foundInPRODUCTLISTPERDISTRIBPOINT = pdProduct.checkForActiveLines("PRODUCTLISTPERDISTRIBPOINT", productID, fm.getID(), -1L);

					foundInDELIVERYVARIATIONS = pdProduct.checkForActiveLines("DELIVERYVARIATIONS", productID, fm.getID(), -1L);

					foundInWEARERINVENTORY = pdProduct.checkForActiveLines("WEARERINVENTORY", productID, fm.getID(), -1L);

					if(foundInPRODUCTLISTPERCUSTOMER || foundInPRODUCTLISTPERDISTRIBPOINT || foundInDELIVERYVARIATIONS || foundInWEARERINVENTORY) {
						// Iterator.remove changes the caller's own ArrayList, so after the call it
						// no longer holds the blocked methods, and storeAll never receives their
						// 'D' entries.
						it.remove();
						// Each blocked method appends its code and msgfound_in, and the whole text
						// so far gets a leading newline. Two blocked methods A and B give text
						// that starts with two newlines, with B's part following A's details
						// directly.
						strWarningT = "\n" + strWarningT.concat(getResourceBundle().getString("FinishingMethod")+" "+fm.getCode()+" "+getResourceBundle().getString("msgfound_in"));
						strWarningT = strWarningT.concat(productService.composePSFMErrorMessage(foundInPRODUCTLISTPERCUSTOMER, foundInPRODUCTLISTPERDISTRIBPOINT, foundInDELIVERYVARIATIONS, foundInWEARERINVENTORY, false, false, false));   	   		
					}
				}
			}
			
			// Once anything was blocked, the localized msgCannot_delete_all heading is placed in
			// front of the collected text.
			if(!"".equals(strWarningT))
				strWarningT = getResourceBundle().getString("msgCannot_delete_all")+" " + strWarningT;
			
			// When the list is empty, either because it arrived empty or because every entry was
			// blocked, nothing is stored. With a warning pending the method throws; otherwise it
			// returns quietly.
			if(productFinishingMethods.isEmpty()) {
				if(!"".equals(strWarningT)) {
					throw new WarningException(strWarningT, "");
				}
				else return;
			}

			pdProductFinishingMethod.storeAll(productID, productFinishingMethods);
		
		}
		catch(Exception e) {
			// Failures from the checks or from storeAll, including the WarningException thrown
			// just above, are passed to ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		}
		finally {					
			// Runs on every exit path, so a pending warning is thrown even after storeAll
			// succeeded. Under Java's finally rules, this throw replaces any exception the try or
			// catch was propagating.
			if(!"".equals(strWarningT))
				throw new WarningException(strWarningT, "");
			
		}
	}

	/**
	 * The link is not removed while any of four tables has active lines for this product and
	 * finishing method. composePSFMErrorMessage turns the four flags into text, and non-empty text
	 * is thrown under the Entries_found_in heading before removeProductFinishingMethod can run.
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void deleteProductFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException {
		boolean foundInPRODUCTLISTPERCUSTOMER = pdProduct.checkForActiveLines("PRODUCTLISTPERCUSTOMER", productID, finishingMethodID, -1L);

		boolean foundInPRODUCTLISTPERDISTRIBPOINT = pdProduct.checkForActiveLines("PRODUCTLISTPERDISTRIBPOINT", productID, finishingMethodID, -1L);

		boolean foundInDELIVERYVARIATIONS = pdProduct.checkForActiveLines("DELIVERYVARIATIONS", productID, finishingMethodID, -1L);

		boolean foundInWEARERINVENTORY = pdProduct.checkForActiveLines("WEARERINVENTORY", productID, finishingMethodID, -1L);

		String strWarningT =  productService.composePSFMErrorMessage(foundInPRODUCTLISTPERCUSTOMER, foundInPRODUCTLISTPERDISTRIBPOINT, foundInDELIVERYVARIATIONS, foundInWEARERINVENTORY, false, false, false);
		if(!"".equals(strWarningT)){
			strWarningT = "\n"+getResourceBundle().getString("Entries_found_in")+" " + strWarningT;
			throw new WarningException(strWarningT, "");	
		}		

		pdProductFinishingMethod.removeProductFinishingMethod(productID, finishingMethodID);
	}
	
	/**
	 * Loads the whole modification group into a new object and returns its modification list;
	 * callers get whatever that load attached, possibly null.
	 */
	@Override
	public List getAllModificationsPerGroup(long modificationGroupID) throws ServerArchipelException {
		ModificationGroup mg = new ModificationGroup(modificationGroupID);
		pdModificationGroup.load(mg);
		return mg.getModifications();
	}

	@Override
	public boolean canChangeStockWithStandardSizeFlag(long modificationID, boolean stockWithStandardSize) throws ServerArchipelException {
		return pdModification.canChangeStockWithStandardSizeFlag(modificationID, stockWithStandardSize);
	}
	
	/**
	 * Builds a map from product ID to that product's modification groups. A null or empty input
	 * returns an empty map before caching is started.
	 */
	@Override
	public HashMap<Long, ArrayList> getAllModificationGroupsForW(ArrayList<Long> productIDs) throws ServerArchipelException {
		
		HashMap<Long, ArrayList> map = new HashMap<Long, ArrayList>();
		
		if(productIDs==null || productIDs.isEmpty()) 
		return map;
				// The class list is given to Transaction.startCaching before any load, so caching
				// for these types is active for every loadAllModificationGroups call in the loop.
				List<Class<?>> cache = Arrays.asList(
						new Class<?>[] {
						Product.class, Wearer.class, Modification.class, ModificationsPerGroup.class, ProductModificationGroup.class,
						Flag.class, RepairType.class, Activity.class, ReasonCode.class, DescriptionObject.class
					});
				Transaction.startCaching(cache);
				
				ArrayList mods = null;
				long productID=-1;
				Long key = null;
				Iterator<Long> it = productIDs.iterator();
				while(it.hasNext()){
					key = it.next();
					if(key==null)
					continue;
					productID = key.longValue();
					// Each ID is loaded once, and a null result is stored as an empty list, so
					// every non-null input ID maps to a non-null list. Example: input [7, null, 7,
					// 9] runs two loads and yields keys 7 and 9.
					if(!map.containsKey(key)){
						mods = pdProduct.loadAllModificationGroups(productID);

				if(mods==null)
				mods = new ArrayList();

				map.put(key , mods);
				}
				}
				return map;
		}
	
	/**
	 * The loadDetails flag decides whether the group details are loaded along with each
	 * ProductModificationGroup.
	 */
	@Override
	public ArrayList<ProductModificationGroup> getAllModificationGroupsForProduct(long productID, boolean loadDetails) throws ServerArchipelException {
					return pdProduct.loadAllModificationGroups(productID, loadDetails);
			}

	/**
	 * Hands the whole old-to-new product conversion to the ProductProcessor bean, which receives
	 * the callback; doCommit requests a commit afterwards.
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void convertOldProductsToNewProducts(CallbackObject pl) throws ServerArchipelException {
		Main.getBean(ProductProcessor.class).convertOldProductToNewProduct(pl);		
	}
	
	@Override
	public ArrayList getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB, long uniqueItemId) throws ServerArchipelException {
		return pdModification.getModificationsOfProduct(productID, productModificationSeqNr, onlyWEB, uniqueItemId);
	}
	
	@Override
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount,int filterForSalesOnly) throws ServerArchipelException {
		return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount, filterForSalesOnly);
	}
	
	/**
	 * The long date is converted first; the business unit and distribution point IDs go through
	 * unchanged.
	 */
	@Override
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId, long distrPointId, long ldate) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, codeUniquely, onlyCleanCount, processingBusinessUnitId, internalBusinessUnitId, distrPointId, date);
	}
	
	/**
	 * Uses the same query as getGarmentsAndNonGarmentsPerCustomer with an extra true argument
	 * before the sales filter; that argument is the only difference between the two calls.
	 */
	@Override
	public ArrayList getNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, int filterForSalesOnly) throws ServerArchipelException {
		return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount, true, filterForSalesOnly);
	}
	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException {
		return pdProduct.getMerchandiseGarmentsPerCustomer(customerID, billingMethod);
	}
	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod, boolean excludeConvertedPlpc) throws ServerArchipelException {
		return pdProduct.getMerchandiseGarmentsPerCustomer(customerID, billingMethod, excludeConvertedPlpc);
	}

	/**
	 * Checks EAN uniqueness among weighing categories, with wcID passed as well as the EAN number.
	 */
	@Override
	public boolean isEANWNumberUnique(long wcID, long eanNumber) throws ServerArchipelException {
		return pdWeighingCategory.isEANNumberUnique(wcID, eanNumber);
	}

	/**
	 * The product counterpart, which asks pdProduct with the product ID and the EAN number.
	 */
	@Override
	public boolean isEANPNumberUnique(long productID, long eanNumber) throws ServerArchipelException {
		return pdProduct.isEANNumberUnique(productID, eanNumber);
	}
	
	@Override
	public ArrayList getSizesAvailableForProductsPerSupplier(long productID, long supplierProductID, long supplierID, boolean shouldCheckAlsoAlreadyUsedSizeDef) throws ServerArchipelException{
		return pdProductSize.getSizesAvailableForProductsPerSupplier(productID, supplierProductID, supplierID, shouldCheckAlsoAlreadyUsedSizeDef);
	}

	@Override
	public ArrayList<Supplier> getAllSuppliersForCombo(SelectionCriteria sc) throws ServerArchipelException{
		return pdSupplier.getCollectionForCombo(sc);
	}
	
	@Override
	public ArrayList<Color> getAllColorsForCombo(SelectionCriteria sc) throws ServerArchipelException{
		return pdColor.getCollectionForCombo(sc);
	}
	
	@Override
	public ArrayList<WeighingCategory> getAllWeighingCategoriesForCombo(SelectionCriteria sc) throws ServerArchipelException{
		return pdWeighingCategory.getCollectionForCombo(sc);
	}

	public ArrayList getSuppliersFromProductSupplier(SelectionCriteria sc) throws ServerArchipelException{
		return pdSupplierProduct.getSuppliersFromProductSupplier(sc);
	}
	
	/**
	 * Converts the long date and returns the supplier product and price that pdSupplierProduct
	 * finds for that supplier, product, size and date.
	 */
	public PersistentObject getSupplierProductAndPriceForDate(long supplierID, long productID, long sizeID, long ldate) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return  pdSupplierProduct.getSupplierProductAndPriceForDate(supplierID, productID, sizeID, date);
	}

	@Override
	public ArrayList<Product> loadAllProductsForPlantProduct(SelectionCriteria sc) throws ServerArchipelException{
		return pdPlantProduct.loadAllProducts(sc);
	}
	
	@Override
	public ArrayList getAllProductsPerPlant(SelectionCriteria sc, long plantID) throws ServerArchipelException {
		return pdPlantProduct.loadAll(sc, plantID);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void storeAllProductsPerPlant(long plantID, List<PlantProduct> products) throws ServerArchipelException {
		pdPlantProduct.storeAll(plantID, products);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void deletePlantProduct(long plantID, long productID) throws ServerArchipelException {
		pdPlantProduct.deletePlantProduct(plantID, productID);
	}
	
	/**
	 * Converts the start date and passes every argument, plus the current session, to the
	 * initialize method of the ImportSupplierCatalog bean.
	 */
	@Override
	public void importSupplierCatalog(CallbackObject pl, long supplierID, int importFormat, String fileName, long lstartDate,ArrayList linesFile) throws ServerArchipelException{
		Date startDate=ABSDateUtils.fromLongToDate(lstartDate);
		ImportSupplierCatalog importSupplierCatalog = Main.getBean(ImportSupplierCatalog.class);
		importSupplierCatalog.initialize(pl, supplierID, importFormat, fileName, startDate, linesFile, getSession());
	}
	
	@Override
	public ArrayList getAllSubstituteProducts(long productGroupID, long sizeID, boolean onlyStock) throws ServerArchipelException {
		return pdProduct.getAllSubstituteProducts(productGroupID, sizeID, onlyStock);
	}
	
	@Override
	public ArrayList getAllSubstituteSizes(long productID, long sizeID, boolean onlyAvailableStock) throws ServerArchipelException{
		return pdProduct.getAllSubstituteSizes(productID, sizeID, onlyAvailableStock);
	}
	
	/**
	 * Removes the link between one product size and a supplier product, identified by product,
	 * size and supplier product IDs.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public void disconnectLaundryPSFromSupplierPS(long productID, long sizeID, long supplierProductID) throws ServerArchipelException{
		pdProductSizePerSupProduct.removeProductSizePerSupProduct(productID, sizeID, supplierProductID);
	}
	
	/**
	 * Returns null when the star finishing method ID is not positive; otherwise it returns a
	 * FinishingMethod with its info loaded.
	 */
	@Override
	public FinishingMethod getFinishingMethodStar() throws ServerArchipelException{
		FinishingMethod fm = null;
		long finishingMethodStarID =pdFinishingMethod.getFinishingMethodStarID();
		if(finishingMethodStarID>0) {
			fm = new FinishingMethod(finishingMethodStarID);
			pdFinishingMethod.loadInfo(fm);
		}
		return fm;
	}
	
	/**
	 * Unlike the star variant, this one loads info for whatever ID getFinishingMethodMinID
	 * returns, without checking that the ID is positive.
	 */
	@Override
	public FinishingMethod getFinishingMethodMinID() throws ServerArchipelException{
		FinishingMethod fm = new FinishingMethod(pdFinishingMethod.getFinishingMethodMinID());
		pdFinishingMethod.loadInfo(fm);
		return fm;
	}
	

	/**
	 * Returns a SizeDefinition that carries the star size ID. Nothing is loaded here, so the other
	 * fields hold only what the constructor sets.
	 */
	@Override
	public SizeDefinition getSizeDefinitionStar() throws ServerArchipelException{
		return new SizeDefinition(pdSizeDefinition.getSizeStarID());
	}
	
	@Override
	public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID,int filterForSalesOnly) throws ServerArchipelException {
		return pdProduct.getGarmentsAndNonGarmentsForWorkOrder(customerID ,distributionPointID, filterForSalesOnly);
	}

	/**
	 * Same query as the work-order variant above, with an extra true argument before the sales
	 * filter.
	 */
	@Override
	public ArrayList getNonGarmentsForWorkOrder(long customerID, long distributionPointID, int filterForSalesOnly) throws ServerArchipelException {
		return pdProduct.getGarmentsAndNonGarmentsForWorkOrder(customerID ,distributionPointID, true, filterForSalesOnly);
	}
	
	@Override
	public long getMaxLegacyProductCode() throws ServerArchipelException {
		return pdProduct.getMaxLegacyProductCode();
	}
	
	/**
	 * The long delivery date is converted inline; the remaining filters and the ORS-pack and DV
	 * flags go through unchanged.
	 */
	@Override
	public List<Product> getAllProductsPerDistributionPoint(final long customerID, final long distributionPointID, final long departmentID, final long deliveryDate, final boolean onlySER, final boolean isORPack, final boolean isFromDV) throws ServerArchipelException {
		return pdProduct.getAllProductsPerDistributionPoint(customerID, distributionPointID, departmentID, ABSDateUtils.fromLongToDate(deliveryDate), onlySER, isORPack, isFromDV);
	}
	
	@Override
	public List<Product> getAllProductContentForCabinetService(long customerID) throws ServerArchipelException {
		return pdProduct.getAllProductContentForCabinetService(customerID);
	}
	
	@Override
	public ArrayList getAllProductsForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException {
	    return pdPlantProductSettings.getAllProductsForPlant(plantID, sc);
	}
	
	/**
	 * Writes plant product settings line by line. A line with ID 1 is stored. Any other line is
	 * created when makeActive is set and the line changed, in which case it is switched active
	 * first, or when the line is already active. Lines matching neither case are skipped.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public void saveOrUpdatePlantProductSettings(ArrayList lines, boolean makeActive) throws ServerArchipelException {
		// Computed once before the loop. Companies whose short name equals the AMM code, ignoring
		// case, never trigger the customer product-list update.
		boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
		for ( int i = 0; i < lines.size(); i++ ) {
			PlantProductSettings ps = (PlantProductSettings ) lines.get(i);
			if (ps.getID()==1) {
				// With makeActive, a changed but inactive line is switched on first, so the update
				// check on the next line then applies to it as well.
				if(makeActive && ps.isChangedForUpdate() && !ps.isActive())
					ps.setActive(true);
				
				// The customer product-list update receives the plant, product, put-up type and
				// the product's washing process ID.
				if(ps.isActive() && ps.isChangedForUpdate() && !isAMM)    
					pdProductListPerCustomer.updateForPlantSpecificSettings(ps.getPlant().getID(), ps.getProduct().getID(), ps.getPutUpType(), ps.getProduct().getWashingProcess().getID());	
				
				pdPlantProductSettings.store(ps);
			} else if (makeActive && ps.isChangedForUpdate()){
				ps.setActive(true);
				
				if(!isAMM)    
					pdProductListPerCustomer.updateForPlantSpecificSettings(ps.getPlant().getID(), ps.getProduct().getID(), ps.getPutUpType(), ps.getProduct().getWashingProcess().getID());		
				
				pdPlantProductSettings.create(ps);
			} else if (ps.isActive()) {
				pdPlantProductSettings.create(ps);
			}
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveAllPlantProductSettings(ArrayList lines) throws ServerArchipelException {
	    pdPlantProductSettings.saveAllPlantProductSettings(lines);
	}

	@Override
	public ArrayList getAllProductSizesForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException {
	    return pdPlantProductSizeSettings.getAllProductSizesForPlant(plantID, sc);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveAllPlantProductSizeSettings(ArrayList lines) throws ServerArchipelException {
	    pdPlantProductSizeSettings.saveAllPlantProductSizeSettings(lines);
	}
	
	/**
	 * Copies the product-level settings before the size-level settings, both with the same
	 * copyType; the two copies run within the one commit-requesting call.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public void copyPlantProductAndSizeSettings(long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException {
		pdPlantProductSettings.copyPlantProductSettings(fromPlantID, toPlantID, copyType);
		pdPlantProductSizeSettings.copyPlantSizeSettings(fromPlantID, toPlantID, copyType);
	}
	
	@Override
	public ArrayList getAllStockRoomProducts(long locationID) throws ServerArchipelException {
	    return pdProduct.getAllStockRoomProducts(locationID);
	}
	
	@Override
	public ArrayList getAllStockRoomSize(long locationID, long productID) throws ServerArchipelException {
	    return pdSizeDefinition.getAllStockRoomSize(locationID, productID);
	}
	
	@Override
	public void importProductAssign(CallbackObject progress,boolean testRun) throws ServerArchipelException {
		Main.getBean(ImportProductAssign.class).importProduct(progress, testRun);
    }
	
	/**
	 * Hands the export to the exporter bean, passing the caller's hardware flag.
	 */
	@Override
	public void exportProductsToLeanLift(boolean hasKARDEXSHUTTLE) throws ServerArchipelException {
		Main.getBean(LeanLiftProcedures.class).exportProducts(hasKARDEXSHUTTLE);
	}

	/**
	 * Writes WEEKLYVARIATION.CSV into the folder named by the EXPWEEKLYVARIATIONS setting, in the
	 * charset chosen by EXPORTCHARSET. pdProduct.writeExportWeekly writes comma-separated rows and
	 * returns how many products it exported. Progress text goes to the callback when one is given,
	 * and every listener call is guarded, so with a null pl the export runs without messages.
	 */
	@Override
	public void exportWeeklyVariations(CallbackObject pl, long minDateL, long maxDateL, String minProductGroup,
			String maxProductGroup, String minProduct, String maxProduct) throws ServerArchipelException {
		
        Date minDate = ABSDateUtils.fromLongToDate(minDateL);
        Date maxDate = ABSDateUtils.fromLongToDate(maxDateL);
		
		// The callback is wrapped once here, and the same wrapper is used for every message and
		// for endProcess.
		ProxyCallbackProgressListener proxyPL = null;
		if (pl!=null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		
		try {
			if (proxyPL!=null) {
				proxyPL.startProcess();
			}

			// A range from a single space up to "ZZZZZZ" for groups, or "ZZZZZZZZZZZZ" for
			// products, counts as all. That changes the progress text and is passed to the writer
			// as a flag. Any other pair, such as "A" to "M", is reported as a from/to range.
			boolean allProductGroups = (" ".equals(minProductGroup) && "ZZZZZZ".equals(maxProductGroup));
			boolean allProducts = (" ".equals(minProduct) && "ZZZZZZZZZZZZ".equals(maxProduct));

			ABSResourceBundle resWeeklyExport = ABSResourceBundle.getBundle("ReportWeeklyVariationsForm_Res");
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			
			if (proxyPL!=null) {
				proxyPL.setMessage(resWeeklyExport.getString("dateSelection") + " " + resWeeklyExport.getString("from") + " " + dateFormat.format(minDate) + " "+ resWeeklyExport.getString("to") + " " + dateFormat.format(maxDate));
				if (allProductGroups)
					proxyPL.setMessage( resWeeklyExport.getString("productGroupSelection") + " " + resWeeklyExport.getString("lblAll"));
				else
					proxyPL.setMessage( resWeeklyExport.getString("productGroupSelection") + " " + resWeeklyExport.getString("from") + " " + minProductGroup + " "+ resWeeklyExport.getString("to") + " " + maxProductGroup);

				if (allProducts)
					proxyPL.setMessage( resWeeklyExport.getString("productSelection") + " " + resWeeklyExport.getString("lblAll"));
				else
					proxyPL.setMessage( resWeeklyExport.getString("productSelection") + " " + resWeeklyExport.getString("from") + " " + minProduct + " "+ resWeeklyExport.getString("to") + " " + maxProduct);

				proxyPL.setMessage(" ");
			}			

			// If reading the setting fails, the failure goes to ExceptionHandlerServer and the
			// value falls back to 0, which ABSStringUtils then maps to a charset name.
			int chset = 0;
			try {
				chset = systemSettingsAndModulesMgr.getIntSettingValue("EXPORTCHARSET");
			} catch(Exception ex) {
				ExceptionHandlerServer.handle(ex);
				chset = 0;
			}
			String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);

			String exportDirName = systemSettingsAndModulesMgr.getStringSettingValue("EXPWEEKLYVARIATIONS");
			
			// The folder is created first, so a missing export directory does not make the
			// FileOutputStream below fail.
			HelperTools.makeFolder(exportDirName);
			
			String fileName = "WEEKLYVARIATION.CSV";
			File file = new File(exportDirName,fileName);

			// The false append flag truncates an existing WEEKLYVARIATION.CSV, so each run
			// replaces the previous export.
			fos = new FileOutputStream(file.getAbsolutePath(), false);
			osw = new OutputStreamWriter(fos, charsetName );
			
			// The star size ID is looked up once and passed to the writer with the range flags and
			// the localized progress text.
			long sizeStarID = pdSizeDefinition.getSizeStarID();
			long noOfExportedProducts = pdProduct.writeExportWeekly(osw, proxyPL, minDate, maxDate, minProductGroup, maxProductGroup, allProductGroups,
					minProduct, maxProduct, allProducts, sizeStarID, ",", resWeeklyExport.getString("msgExportingProduct"));
						
			if (proxyPL!=null) {
				proxyPL.setMessage(" ");
				proxyPL.setMessage(resWeeklyExport.getString("totalExported") + " " + noOfExportedProducts);
			}
		
		} catch(IOException ioe) {
			// IO errors go to the progress listener only and are not passed to
			// ExceptionHandlerServer.
			if (proxyPL!=null) {
				proxyPL.setErrorMessage(ioe.getMessage());
			}
			
		} catch(ProcessCancelledException e) {
		
		} catch(Exception e) {
			// A ProcessCancelledException is caught first by an empty handler, so a cancellation
			// reaches neither the listener nor the handler. Other exceptions are reported to both.
			if (proxyPL!=null) {
				proxyPL.setErrorMessage(e.getMessage());
			}
			
			ExceptionHandlerServer.handle(e);
			
		} finally {
			try {
				// the writer goes first so its buffered data is flushed into the still open stream
				if (osw!=null)
					osw.close();
				if (fos!=null)
					fos.close();
			} catch(IOException ioe) {
				if (proxyPL!=null) {
					proxyPL.setErrorMessage(ioe.getMessage());
				}
			}
			
			// endProcess runs after the files are closed, on success, cancellation and error
			// alike.
			if (proxyPL!=null) {
				proxyPL.endProcess(getSession());
			}
		}
	}
	
	@Override
	public int countQualityTestTypesPerBU(long qtt_ID) throws ServerArchipelException {
		return pdQualityTestType.countQualityTestTypesPerBU(qtt_ID);
	}
	
	@Override
	public ArrayList loadAllQualityTestTypesPerBU(long buID) throws ServerArchipelException {
		return pdQualityTestTypePerBU.loadAllQualityTestTypesPerBU(buID);
	}
	
	@Override
	public ArrayList loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException {
		return pdQualityTestType.loadAllActiveQualityTestTypesAvailable();
	}
	
	@Override
	public QualityTestType getDefaultQualityTestType() throws ServerArchipelException {
		return pdQualityTestTypePerBU.getDefaultQualityTestType();
	}
	
	/**
	 * Returns the sequence number of one product size as a short, the value storeProduct sorts
	 * sizes by.
	 */
	@Override
	public short getSequenceOfProductSize(long productID, long sizeID) throws ServerArchipelException {
		return pdProductSize.getSequenceOfProductSize(productID, sizeID);
	}
	
	@Override
	public ArrayList getAllTreatmentTypesForCombo(SelectionCriteria sc) throws ServerArchipelException{
		return pdTreatmentType.getCollectionForCombo(sc);
	}
	
	@Override
	public boolean isTreatmentTypeConnectedToBU(long treatmentTypeID) throws ServerArchipelException{
		return pdTreatmentType.isTreatmentTypeConnectedToBU(treatmentTypeID);	
	}
	
	/**
	 * Replaces the treatment types per business unit in two passes over the same list. The first
	 * removes each entry by its ID, and the second creates every entry, so all removals happen
	 * before any insert.
	 */
	@Override
	@AbsTransactional(doCommit=true)
	public void updateAllTreatmentTypesPerBU(List all) throws ServerArchipelException{
		Iterator it = all.iterator();
		while(it.hasNext()){
			TreatmentTypePerBU tt = (TreatmentTypePerBU)it.next();
			pdTreatmentTypePerBU.remove(tt.getID());
		}
		it = all.iterator();
		while(it.hasNext()){
			TreatmentTypePerBU tt= (TreatmentTypePerBU)it.next();
			pdTreatmentTypePerBU.create(tt);
		}
	}
	
	@Override
	public ArrayList getAllProductsMinimalInfo(SelectionCriteria sc) throws ServerArchipelException {
		return pdProduct.getAllProductsMinimalInfo(sc);
	}
	
	@Override
	public ArrayList getAllProductsPerProductGroupAndActivePLPC(long productGroupID, long customerID) throws ServerArchipelException {
		return pdProduct.getAllProductsPerProductGroupAndActivePLPC(productGroupID, customerID);
	}
	
	@Override
	public ArrayList getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc) throws ServerArchipelException {
		return pdProduct.getAllProductsPerTreatmentCheckScheme(treatmentCheckSchemeID, sc);
	}
	
	@Override
	public ArrayList getAllFinishedSizeDefinitions(long sizeDefID, boolean filterOnAlternativeSize) throws ServerArchipelException {
		return pdAlternativeSizeDefinition.getAllFinishedSizeDefinitions(sizeDefID, filterOnAlternativeSize);
	}
	
	@Override
	public boolean isAlternativeForSize(long sizeDefID, long alternativeSIzeToCheck) throws ServerArchipelException {
		return pdAlternativeSizeDefinition.isAlternativeForSize(sizeDefID, alternativeSIzeToCheck);
	}
	
	@Override
	public ArrayList getAllAlternativeSizesForProductSize(long sizeDefID, long productID) throws ServerArchipelException {
		return pdAlternativeSizeDefinition.getAllAlternativeSizesForProductSize(sizeDefID, productID);
	}
	
	/**
	 * The active flag picks loadAllActive or loadAllPackContents. Both receive the converted
	 * reference date and the pack type.
	 */
	@Override
	public ArrayList loadAllActivePackContents(long productID, boolean active,long mReferenceDate, int packType) throws ServerArchipelException {
		if(active)
			return pdPackContents.loadAllActive(productID,ABSDateUtils.fromLongToDate(mReferenceDate), packType);
		return pdPackContents.loadAllPackContents(productID,ABSDateUtils.fromLongToDate(mReferenceDate), packType);
	}

	/**
	 * Fills product info on each catalogue product, using the transaction's connection.
	 */
	@Override
	public ArrayList getAllProductsByCatalogue(long catalogueID) throws ServerArchipelException {
		ArrayList al = pdCatalogue.getAllProductsByCatalogue(catalogueID);
		
		Iterator it = al.iterator();
		while(it.hasNext()){
			Product prod = (Product)it.next();
			// The try sits inside the loop, so a failure for one product goes to
			// ExceptionHandlerServer without leaving the try, and later products are still
			// processed.
			try{
				pdProduct.loadProductInfo(Transaction.getConnection(), prod);
		
			}
			catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return al;
	}
	
	@Override
	public ArrayList getCollectionForAssembleOrPack(SelectionCriteria sc) throws ServerArchipelException {
		return pdPackContents.getCollectionForAssembleOrPack(sc); 
	}
	
	/**
	 * Passes all arguments to orsService and returns its text result; doCommit requests a commit
	 * of the loading work.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public String quickLoadORSAssembler(String firstUniqueItemID, String lastUniqueItemID, long cartID, double cartVolume, long loadEmployeeID, long assembleEmployeeID, Timestamp timestamp, Stay stay, int type, long treatmentTypeID)  throws ServerArchipelException {
		return orsService.quickLoadORSAssembler(firstUniqueItemID, lastUniqueItemID, cartID, cartVolume, loadEmployeeID, assembleEmployeeID, timestamp, stay, type, treatmentTypeID);
	}
	
	@Override
	public boolean isParentPack(long productID, long packID) throws ServerArchipelException {
		
		return pdPackContents.isParentPack(productID, packID);
	}
	
	@Override
	public boolean existAlternativeProducts(long packContentsID) throws ServerArchipelException {
		
		return pdPackContentsAlternative.existAlternativeProducts(packContentsID);
	}
	
	@Override
	public ArrayList refreshProductsForConversion(long customerID, int customerSelection, long startDateL, int productCategory)throws ServerArchipelException {
		Date startDate=ABSDateUtils.fromLongToDate(startDateL);
		return pdProduct.refreshProductsForConversion(customerID, customerSelection, startDate, productCategory);
	}

	@Override
	public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long customerID, long productId, int customerSelection) throws ServerArchipelException{
		return pdProduct.getAllEmblemTemplatesFromPlpcForProductConversion(customerID, productId, customerSelection);
	}

	@Override
	public ArrayList<FinishingMethod> getAllFinishingMethodsForPwbWeb(long customerId, long productId, WebLanguagesDTO languages) throws ServerArchipelException {
		return pdFinishingMethod.getAllFinishingMethodsForPwbWeb(customerId, productId, languages);
	}
	
	/**
	 * Passes the constant 5 as the second argument, so this is getAllCustomerProductsForWeb
	 * narrowed to that value.
	 */
	@Override
	public ArrayList<Product> getAllResidentialProductsForPwbWeb(long customerId, WebLanguagesDTO languages) throws ServerArchipelException {
		return pdProduct.getAllCustomerProductsForWeb(customerId, 5, languages);
	}
	
	@Override
	@AbsTransactional(doCommit=true)
	public void updatePlantProduct(PlantProductSettings pps, long productGroupID, long plantID, boolean status, boolean crbPairScan) throws ServerArchipelException{
		pdPlantProductSettings.updatePlantProduct(pps, productGroupID, plantID, status, crbPairScan);
	}

	@Override
	public boolean isUniquePoolItem(long productID) throws ServerArchipelException{
		return pdProduct.isUniquePoolItem(productID);
	}

	/**
	 * Copies only the plant and product group into a fresh settings object and loads by them with
	 * false. A load failure goes to ExceptionHandlerServer, and the fresh object is returned with
	 * whatever was set on it.
	 */
	@Override
	public PlantProductGroupSettings getPlantProductGroupSettings(PlantProductGroupSettings ppgs) throws ServerArchipelException{
		PlantProductGroupSettings p = new PlantProductGroupSettings();
		p.setPlant(ppgs.getPlant());
		p.setProductGroup(ppgs.getProductGroup());
		try {
			pdPlantProductGroupSettings.load(p, false);
		}catch (Exception e) {
	ExceptionHandlerServer.handle(e);
		}
		return p;
	}

	/**
	 * Always calls create, never store, with the given settings.
	 */
	@Override
	@AbsTransactional(doCommit=true)
	public void savePlantProductGroupSettings(PlantProductGroupSettings ppgs) throws ServerArchipelException{
		pdPlantProductGroupSettings.create(ppgs);
	}

	@Override
	public boolean existsProductConversionForSourcePlpc(long sourcePlpcID) throws ServerArchipelException{
		return pdProductConversionLine.existsProductConversionForSourcePlpc(sourcePlpcID);
	}
	@Override
	public ProductConversionLine getProductLineToConvertTo(long sourcePlpcID, long productConversionID) throws ServerArchipelException{
		return pdProductConversionLine.getProductLineToConvertTo(sourcePlpcID, productConversionID);
	}
	
	@Override
	public ArrayList getAllMRPCodes(SelectionCriteria sc) throws ServerArchipelException{
		return pdMRPCode.getCollection(sc);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public long addMRPCode(MRPCode po) throws ServerArchipelException{
		return pdMRPCode.create(po);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void deleteMRPCode(long ID) throws ServerArchipelException{
		pdMRPCode.remove(ID);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void updateMRPCode(MRPCode po) throws ServerArchipelException{
		pdMRPCode.store(po);
	}

	@Override
	public ArrayList getExtendedDTOMRPCode(long id) throws ServerArchipelException{
		return pdMRPCode.getExtendedDTOMRPCode(id);
	}

	@Override
	public boolean existsMRPCode(MRPCode code) throws ServerArchipelException{
		return pdMRPCode.existsMRPCode(code);
	}

	@Override
	public boolean existsProductsHavingThisMRPCode(long MRPCodeID, boolean checkForActive) throws ServerArchipelException{
		return pdMRPCode.existsProductsHavingThisMRPCode(MRPCodeID, checkForActive);
	}
	
	@Override
	public ArrayList getModificationsByRepairType(long repairTypeID) throws ServerArchipelException{
		return pdModification.getModificationsByRepairType(repairTypeID);
	}

	@Override
	public ArrayList<WashingProcess> getAllWashingProcesses(long languageID, long productID) throws ServerArchipelException{
		return pdWashingProcess.getAllWashingProcesses(languageID, productID);
	}

	@Override
	public ArrayList<WashingProcess> getAllWashingProcesForWeb(WebLanguagesDTO webLanguages, long productID) throws ServerArchipelException {
		return pdWashingProcess.getAllWashingProcesForWeb(webLanguages, productID);
	}

	@Override
	public ArrayList<Color> getAllColorsForWeb(WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException{
		return pdColor.getAllColorsForWeb(webLanguagesDTO);
	}

	/**
	 * Overload without a date; the dated overload below converts the long delivery date first.
	 */
	@Override
	public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.getPLPCBillingMethod(customerID, productID, sizeID, finishingmethodID);
	}
	
	@Override
	public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID, long deliveryDate) throws ServerArchipelException {
		return pdProductListPerCustomer.getPLPCBillingMethod(customerID, productID, sizeID, finishingmethodID, ABSDateUtils.fromLongToDate(deliveryDate));
	}
	
	/**
	 * Fetches the star size ID so that pdProductSize can handle the star entry when it builds the
	 * web size list.
	 */
	@Override
	public ArrayList<ProductSize> getSizeDefinitionsForWeb(long productID, long customerID, WebLanguagesDTO languages, int webUserSizeSelection) throws ServerArchipelException {
		long sizeStarId = pdSizeDefinition.getSizeStarID();
		return pdProductSize.getSizeDefinitionsForWeb(productID, customerID, languages, sizeStarId, webUserSizeSelection);
	}
	
	/**
	 * Also passes the star size ID, read fresh from pdSizeDefinition on each call.
	 */
	@Override
	public ArrayList<ProductFinishingMethod> getFinishingMethodsForWeb(long customerID, long productID, long sizeID, WebLanguagesDTO languages) throws ServerArchipelException {
		return pdProductFinishingMethod.getFinishingMethodsForWeb(customerID, productID, sizeID, languages, pdSizeDefinition.getSizeStarID());
	}

	/**
	 * Passes the star size ID with the product ID to pdProductSize.getFirstSize.
	 */
	public SizeDefinition getFirstSize(long productID) throws ServerArchipelException {
		return pdProductSize.getFirstSize(productID, pdSizeDefinition.getSizeStarID());
	}
	
	public long getFirstSizeNotStar(long customerID, long productID, long finishingmethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.getFirstSizeNotStar(customerID, productID, finishingmethodID);
	}

	@Override
	public List getAllProductWashingProcesses(long productID) throws ServerArchipelException {

		return pdProductWashingProcess.loadAll(productID);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void updateProductWashingProcesses(long productID, ArrayList productWashingProcesses) throws ServerArchipelException {

		pdProductWashingProcess.storeAll(productID, productWashingProcesses);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void deleteProductWashingProcess(long productID, long washingProcessID) throws ServerArchipelException {
		pdProductWashingProcess.removeProductWashingProcess(productID, washingProcessID);
	}
	
	@Override
	public ArrayList getAllProductGroupsForCustomer(long customerID, WebLanguagesDTO languages) throws ServerArchipelException {
		return pdProductGroup.getCollectionForCustomer(customerID, languages);
	}

	@Override
	public int getPackingSequence(long productID) throws ServerArchipelException{
		return pdProduct.getPackingSequence(productID);
	}

	/**
	 * File.exists runs in the JVM hosting this manager, so the path is resolved against that
	 * machine's file system.
	 */
	@Override
	public boolean fileExist(File f) throws ServerArchipelException{
		return f.exists();
	}
	
	@Override
	public ArrayList getAllProductsForTouchScreenSearch(SelectionCriteria sc) throws ServerArchipelException{
		return pdProduct.getAllProductsForTouchScreenSearch(sc);
	}

	@Override
	public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException{
		return pdProduct.loadProdSizesAndProdFM(product);
	}
	/**
	 * Converts the start date and loads the conversion inventories together with wearer details.
	 */
	@Override
	public ArrayList<ProductConvWrInventory> getAllProductConvWrInventories(long productConversionId, int customerSelection, long customerID, long productId, long startDateL) throws ServerArchipelException{
		Date startDate=ABSDateUtils.fromLongToDate(startDateL);
		return pdProductConvWrInventory.loadAllIncludingWearerDetails(productConversionId, customerSelection, customerID, productId, startDate);
	}
	
	@Override
	public ArrayList getAllSizesForConversion(long customerID, String customerField, long productID)throws ServerArchipelException {
		return pdSizeDefinition.getAllSizesForConversion(customerID, customerField, productID);
	}
	
	/**
	 * Uses -1L as the default business unit ID and delegates to the three-argument overload.
	 */
	@Override
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID) throws ServerArchipelException {
		return getProcessingBUByProductGroup(productID, customerID, -1L);
	}
	
	/**
	 * Adds true as the last argument to the pdProduct lookup.
	 */
	@Override
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID, long defaultBusinessUnitID) throws ServerArchipelException {
		return pdProduct.getProcessingBUByProductGroup(productID, customerID, defaultBusinessUnitID, true);
	}

	@Override
	public SupplierProduct getSupplierProductForWeb(long productID) throws ServerArchipelException{
		return pdSupplierProduct.getSupplierProductForWeb(productID);
	}

	@Override
	public QualityGrade getGetDefaultSalesGrade(long productID) throws ServerArchipelException{
		return pdProduct.getGetDefaultSalesGrade(productID);
	}

	@Override
	public boolean checkProductConversionForMoveWearerEmployment(long customerID, long wearerEmploymentID) throws ServerArchipelException{
		return pdProductConversion.checkProductConversionForMoveWearerEmployment(customerID, wearerEmploymentID);
	}
	
	@Override
	public DTOProductConversion getProductConversionDTO(long customerID, long productID, boolean addMode, long distributionPointId,boolean ignoreProductConversionStartDate) throws ServerArchipelException{

		return pdProductConversion.getProductConversionDTOByCheckingType(customerID, productID, addMode, distributionPointId,ignoreProductConversionStartDate);
	}



	/**
	 * Calls getProductConversionDTO with the fixed arguments true, 2, -1L and true after the
	 * customer and product IDs.
	 */
	@Override
	public DTOProductConversion getProductConversionDTOForMoveWearerEmployment(long customerID, long productID) throws ServerArchipelException{
		return pdProductConversion.getProductConversionDTO(customerID, productID, true, 2, -1L, true);
	}
	

	@Override
	public ProductConversionSize getProductConversionSize(long productConversionID, long sourceSizeID) throws ServerArchipelException{
		return pdProductConversionSize.getProductConversionSize(productConversionID, sourceSizeID);
	}
	
	public ProductConversionSize getProductConversionForIssue(long customerID, long sourceProductID, long wearerInventoryID, long sourceSizeDefinitionID, int checkDate, boolean checkSource) throws ServerArchipelException{
		return pdProductConversion.getProductConversionForIssue(customerID, sourceProductID, wearerInventoryID, sourceSizeDefinitionID, checkDate, checkSource);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void updateTurnOverGroupsForProduct(Product p) throws ServerArchipelException {
		pdProduct.updateTurnOverGroupsForProduct(p);
	}
	
	/**
	 * Passes true as the last flag; updatePLPCRentBusinessUnitForRQA makes the same lookup with
	 * false.
	 */
	@Override
	public String getBusinessUnitRentForPLPC(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException {
		return productService.getBusinessUnitRentForPLPC(customerID, productID, sizeID, finishingmethodID, true);
	}
	
	/**
	 * Looks up the rent business unit name with the last flag false. When the name is empty, the
	 * PLPC is fetched and its rent business unit updated, unless its billing method is 4. Example:
	 * an empty name with billing method 1 triggers the update, while billing method 4 leaves the
	 * row as it is.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public void updatePLPCRentBusinessUnitForRQA(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException {
		String buName = productService.getBusinessUnitRentForPLPC(customerID, productID, sizeID, finishingmethodID, false);
		if("".equals(buName)) {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCRentBU(customerID, productID, sizeID, finishingmethodID, null);
			if (plpc.getBillingMethod() != 4) {
				pdProductListPerCustomer.updatePLPCRentBusinessUnitForRQA(customerID, productID, sizeID, finishingmethodID);
			}
		}
	}
	
	@Override
	public boolean isModificationActive(long id) throws ServerArchipelException {
		return pdModification.isModificationActive(id);
	}
	
	@Override
	public ArrayList<FinishingMethod> getFinishingMethodsFromCPL(long customerID, long productID, long distribPointID, long departmentID, long deliveryDate, long sizeDefinitionID) throws ServerArchipelException{
		return pdFinishingMethod.getFinishingMethodsFromCPL(customerID, productID, distribPointID, departmentID, ABSDateUtils.fromLongToDate(deliveryDate), sizeDefinitionID);
	}
	
	@Override
	public ArrayList getProductSizeFromCPL(long customerID, long productID, long distribPointID, long departmentID, long deliveryDate) throws ServerArchipelException{
		return pdProductSize.getProductSizeFromCPL(customerID, productID, distribPointID, departmentID, ABSDateUtils.fromLongToDate(deliveryDate));
	}
	
	@Override
	public boolean existsProductConversionForWearerInvProductAndSizeDef(long customerId, long sourceProductId, long destinationProductId, long sourceSizeDefId, long destinationSizeDefId, long wearerInvId) throws ServerArchipelException {
		return pdProductConversion.existsProductConversion(customerId, sourceProductId, destinationProductId, sourceSizeDefId, destinationSizeDefId, wearerInvId);
	}

	@Override
	public double getMTheoreticalWeightForPack(long packID, long prodID, long sizeID, long mReferenceDate)  throws ServerArchipelException {
		return pdPackContents.getMTheoreticalWeightForPack(packID, prodID, sizeID, ABSDateUtils.fromLongToDate(mReferenceDate));
	}
	
	@Override
	public ArrayList getAllFinishingMethodsForConversion(long customerID, String customerField, long productID) throws ServerArchipelException{
		return pdFinishingMethod.getAllFinishingMethodsForConversion(customerID, customerField, productID);
	}
	
	/**
	 * Entries with ID -1 are created and the rest are stored. A copy of each entry is taken after
	 * its create or store call, so it carries whatever those calls set, and the copies are
	 * returned in input order. A null input returns an empty list.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public ArrayList createOrUpdateAllOutOfServiceProduct(ArrayList oosList) throws ServerArchipelException {
		ArrayList results = new ArrayList();
		if (oosList == null)
			return results;
		
		for (OutOfServiceProduct oos : (ArrayList<OutOfServiceProduct>)oosList) {
			if (oos.getID() == -1) {
				pdOutOfServiceProduct.create(oos);
			} else {
				pdOutOfServiceProduct.store(oos);
			}
			OutOfServiceProduct oosCopy = (OutOfServiceProduct)oos.makeCopy();
			results.add(oosCopy);
		}
		return results;
	}
	
	@Override
	public ArrayList getPhaseOutCPLForDIP(long plpdpID) throws ServerArchipelException{
		return pdProductConversionCPL.getPhaseOutCPLForDIP(plpdpID);
	}
	
	@Override
	public boolean existsPLPCForAllowPreWashProduct(long productID, boolean filterCustomer, boolean filterPLPC, boolean plpcWithPreWash) throws ServerArchipelException{
		return pdProductListPerCustomer.existsPLPCForAllowPreWashProduct(productID, filterCustomer, filterPLPC, plpcWithPreWash);
	}
	
	/**
	 * Combines three lists into one model: the valid contract combinations, the product's sizes
	 * without the star, and all of its finishing methods.
	 */
	@Override
	public CustomerProductContractModel getCustomerProductContractModel(long customerID, long productID, boolean all) throws ServerArchipelException {
		return new CustomerProductContractModel(
			pdProductListPerCustomer.getProdContractValidCombinations(customerID, productID, all),
			productService.getAllSizeDefinitionsForProductWithoutStar(productID),
			pdProductFinishingMethod.loadAll(productID)
		);
	}
	/**
	 * Returns the contract's finishing methods for the converted date. If any of them is coded
	 * "*", the list is replaced by all of the product's finishing methods, with or without special
	 * charges depending on loadSpecialCharge.
	 */
	@Override
	public List getAllProductContractFinishingMethods(long customerID, long productID, long date, boolean loadSpecialCharge, boolean excludeConvertedPlpc) throws ServerArchipelException {
		java.util.List pcFinMeths = pdProductListPerCustomer.getProdContractFinMethCollection(customerID, productID,ABSDateUtils.fromLongToDate(date), excludeConvertedPlpc);
		FinishingMethod fm;
		Iterator it = pcFinMeths.iterator();
		boolean sizeStarFound = false;
		// The scan does not stop at a match; only whether any star is present matters.
		while(it.hasNext()) {
			fm = (FinishingMethod)it.next();
			if("*".equals(fm.getCode()))
				sizeStarFound=true;	
		}
		if(sizeStarFound) {
			if(loadSpecialCharge)
				pcFinMeths = productService.getAllFinishingMethodsForProduct(productID);
			else
				pcFinMeths = productService.getAllFinishingMethodsForProductWithoutSpecialCharge(productID);
			
			// Only on the star path are entries without an unconverted PLPC for this customer and
			// product removed. Example: contract list [*], product methods A and B, where only A
			// has an unconverted PLPC, gives [A].
			if(excludeConvertedPlpc) {
				if(pcFinMeths!=null) {
					fm = null;
					it = pcFinMeths.iterator();
					while(it.hasNext()) {
						fm= (FinishingMethod)it.next();
						if(!pdProductListPerCustomer.existsNotConvertedPlpc(customerID, productID, -1L, fm.getID())) {
							it.remove();
						}
					}
				}
			}
		}

		return pcFinMeths;
	}
	
	@Override
	public ArrayList getAllProductContractFinishingMethodsAndCheckDefined(long customerID, long prodID, long sizeID) throws ServerArchipelException {
		// Uses today's date, includes special charges and keeps converted PLPC entries.
		List allFm = getAllProductContractFinishingMethods(customerID, prodID,ABSDateUtils.fromLocalDateToLong(LocalDate.now()), true, false);
		if(allFm==null)
			return null;
		ArrayList allFmFiltered = new ArrayList();
		Iterator it = allFm.iterator();
		FinishingMethod fm = null;
		while(it.hasNext()) {
			fm = (FinishingMethod)it.next();
			// Each finishing method is checked for this customer, product and size, and kept when
			// it is marked as defined.
			pdFinishingMethod.loadProductSizeFMDefined(fm, customerID, prodID, sizeID);
			if(fm.isProductFinishingMethodDefined())
				allFmFiltered.add(fm);
		}
		// Returns null, not an empty list, when no finishing method is left.
		return allFmFiltered.isEmpty()?null:allFmFiltered;	
	}

	/**
	 * Price-list variant. The first "*" entry makes it return all of the product's finishing
	 * methods through getAllFinishingMethodsForProduct, without the price-list filter; without a
	 * star, the filtered list is returned.
	 */
	@Override
	public List getProductContractFinMethInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID) throws ServerArchipelException {
		java.util.ArrayList pcFinMeths = pdProductListPerCustomer.getProdContractFinMethInPriceListPerCustomer(customerID, productID, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_SizeDefID);
		FinishingMethod fm;
		Iterator it = pcFinMeths.iterator();
		while (it.hasNext()){
			fm = (FinishingMethod)it.next();
			if("*".equals(fm.getCode()))
				return getAllFinishingMethodsForProduct(productID);
		}

		return pcFinMeths;
	}
	/**
	 * Checks whether any aggregated supplier product refers to the given supplier model.
	 */
	@Override
	public boolean existSupplierProductsForSupplierModel(long supplierModel_id) throws ServerArchipelException{
		return pdAggSupplierProduct.existSupplierProductsForSupplierModel(supplierModel_id);
	}
	@Override
	public boolean existActiveOrderingTermsForLevelParent(int level, long parentID) throws ServerArchipelException {
		return pdAggSupplierOrderingTerms.existActiveOrderingTermsForLevelParent(level, parentID);
	}
	@Override
	public boolean existActivePriceTermsForLevelParent(int level, long parentID) throws ServerArchipelException{
		return pdAggSupplierPriceTerms.existActivePriceTermsForLevelParent(level, parentID);
	}	
	/**
	 * The two overloads differ only in the last argument: this one filters by a supplier ID, and
	 * the one below by the external-suppliers flag.
	 */
	@Override
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID , long referenceDate, boolean checkDate, long supplierID) throws ServerArchipelException{
		return pdAggSupplierProduct.getAllAggSupplierProductsForProductSize (productID, sizeDefinitionID, ABSDateUtils.fromLongToDate(referenceDate), checkDate, supplierID);
	}
	
	@Override
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, long referenceDate, boolean checkDate, boolean forExternalSuppliers) throws ServerArchipelException{
		return pdAggSupplierProduct.getAllAggSupplierProductsForProductSize (productID, sizeDefinitionID, ABSDateUtils.fromLongToDate(referenceDate), checkDate, forExternalSuppliers);
	}
	
	/**
	 * True only when the star size ID is positive and the size type's definitions contain it.
	 */
	@Override
	public boolean isSizeStarDefinedForSizeType(long sizeTypeID) throws ServerArchipelException {
		long sizeStarID = -1L;
		ArrayList<SizeDefinition> sizeDefPerSizeType= null;
		
		sizeStarID = pdSizeDefinition.getSizeStarID();
		sizeDefPerSizeType= pdSizeType.loadAllSizeDefinitions(sizeTypeID, false, -1L);
	
		
		if (sizeStarID > 0 && sizeDefPerSizeType != null && !sizeDefPerSizeType.isEmpty()) {
			// contains compares against a new SizeDefinition built from the star ID, so whether it
			// matches depends on SizeDefinition.equals.
			if (sizeDefPerSizeType.contains(new SizeDefinition(sizeStarID))){   //SizeStar found
					return true;
			};
		}
		
		return false;
	}
	@Override
	public AggSupplierProductSize getAggSupplierProductsForBackOrderExecution(long boeID, long supplierID, boolean isEmblem) throws ServerArchipelException {
		AggSupplierProductSize result = null;
		// isEmblem selects which back-order lookup supplies the ID. That ID is wrapped in a new
		// AggSupplierProductSize, and loadInfo fills it.
		if(isEmblem)
			result = new AggSupplierProductSize(pdAggSupplierProductSize.getAggSupplierProductSizeForBackOrderWOLE(boeID, supplierID));
		else
			result = new AggSupplierProductSize(pdAggSupplierProductSize.getAggSupplierProductSizeForBackOrderWOL(boeID, supplierID));
		
		if(result != null)
			pdAggSupplierProductSize.loadInfo(result);
		
		return result;
	}
	
	@Override
	public SizeDefinition getMatchingSizeDefinitionForSupplierProductSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException {
		return pdSizeDefinition.getMatchingSizeDefinitionForSupplierProductSize(productID, aggSupplierProductSizeID);
	}
	
	@Override
	public ArrayList<AggSupplierProductSize> getAllAggSupplierProductSizes (SelectionCriteria sc) throws ServerArchipelException{
		return pdAggSupplierProductSize.getAllAggSupplierProductSizes(sc);
	}
	
	@Override
	public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID) throws ServerArchipelException {
		return pdProduct.getAllProductsForProdSizeAggSupplProduct(aggSupplierProductID);		
	}
	
	@Override
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException {
		return pdSizeDefinition.getAllSizesForProdSizeAggSupplProdSize(productID, aggSupplierProductSizeID);		
	}
	@Override
	public ArrayList<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(SelectionCriteria condition) throws ServerArchipelException {
		return pdSupplierModel.getSupplierModelCollectionForPurchaseOrderLine(condition);
	}
	@Override
	public ArrayList<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(SelectionCriteria condition) throws ServerArchipelException {
		return pdAggSupplierProduct.getAggSupplierProductCollectionForPurchaseOrderLine(condition);
	}	  	
	@Override
	public ArrayList<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine(SelectionCriteria condition) throws ServerArchipelException {
		return pdAggSupplierProductSize.getAggSupplierProductSizeCollectionForPurchaseOrderLine(condition);
	}	

	/**
	 * The same star removal as getAllSizeDefForProductPerSupplierNoStar, applied to aggregated
	 * supplier products.
	 */
	@Override
	public ArrayList<SizeDefinition> getAllSizeDefForAggSupplierProductNoStar(long productID, long supplierID) throws ServerArchipelException {
		ArrayList al = pdProductSize.getAllSizeDefForAggSupplierProductNoStar(productID, supplierID);
		if(al==null)
			return null;
		Iterator it = al.iterator();
		ArrayList sizeDefinitions = new ArrayList(al.size());
		while(it.hasNext()){
			SizeDefinition ps = (SizeDefinition)it.next();
			if(!"*".equals(ps.getCode())) 
				sizeDefinitions.add(ps);
		}
		return sizeDefinitions;
	}
	
	/**
	 * A lookup failure goes to ExceptionHandlerServer, and if that call returns normally the
	 * method answers false.
	 */
	@Override
	public boolean hasOrderingTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException {
		boolean result = false;
		try {
			result =  pdSupplierModel.hasOrderingTermsLinkedToSupplierProducts(supplierModelID);
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}
	
	@Override
	public boolean hasOrderingTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException {
		return pdAggSupplierProduct.hasOrderingTermsLinkedToSupplierProductSizes(supplierProductID);
	}
	@Override
	public boolean hasPriceTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException {
		return pdSupplierModel.hasPriceTermsLinkedToSupplierProducts(supplierModelID);
	}
	@Override
	public boolean hasPriceTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException {
		return pdAggSupplierProduct.hasPriceTermsLinkedToSupplierProductSizes(supplierProductID);
	}	
	/**
	 * Records the run in the process log before converting. It creates a job with context
	 * "ProductConversionWizard" and the plant ID, then a job part whose ID is passed to
	 * pdProduct.convertProduct.
	 */
	@Override
	public boolean convertProduct(CallbackObject callbackObject, long fromProductID, long intoProductID , long fromSizeID , long intoSizeID,long plantID,long buID, boolean includePriceLists, boolean testRun, boolean isCustomerSelected, long jobRunID)throws ServerArchipelException {	
		try {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ProductConversionWizard");
			contextAbsLogprocess.setPlantID(plantID);
			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			AbsLogProcessJobPart absLogProcessJobPart =new AbsLogProcessJobPart();
			absLogProcessJobPart.setAbsLogProcessJob(absLogProcessJob);
			// The part name joins a fixed text with jobRunID; jobRunID 42 gives "Product
			// Conversion-42".
			absLogProcessJobPart.setProcessName("Product Conversion-"+jobRunID);
			absLogProcessJobPart = Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(absLogProcessJobPart);
			// pdProduct expects fromProduct, fromSize, intoProduct, intoSize, which differs from
			// this method's parameter order. Exceptions are handled below, and false is returned
			// if the handler returns.
			return pdProduct.convertProduct(fromProductID, fromSizeID, intoProductID, intoSizeID,  buID,  includePriceLists,  testRun, absLogProcessJobPart.getID(), isCustomerSelected,jobRunID);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		return false;
	}
	/**
	 * Returns exactly two entries: index 0 is the phase-in product and index 1 the phase-out
	 * product. A missing product is replaced by an empty new Product, so callers can index without
	 * null checks but must recognise the placeholder.
	 */
	@Override
	public ArrayList<Product> getPhaseInOutProductsForPLPC(long plpcID) throws ServerArchipelException{
		ArrayList<Product> result = new ArrayList<>(2);
		Product phaseInProduct = pdProductConversionLine.getPhaseProductsForPLPC(plpcID, true);
		if (phaseInProduct!=null){
		    result.add(phaseInProduct);
		} else {
		    result.add(new Product());
		}
		Product phaseOutProduct = pdProductConversionLine.getPhaseProductsForPLPC(plpcID, false);
		if (phaseOutProduct!=null){
		    result.add(phaseOutProduct);
		} else {
		    result.add(new Product());
		}
		return result;
	}

	@Override
	public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID) throws ServerArchipelException {
		return pdProduct.getAllProductsForProdSizeAggSupplModel(supplierModelID);
	}

	
	@Override
	public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID) throws ServerArchipelException{
		return pdProduct.getAllProductsForProdSizeAggSupplProductSize(aggSupplierProductSizeID);
	}
	
	@Override
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(long productID, long aggSupplierProductID) throws ServerArchipelException{
		return pdSizeDefinition.getAllSizesForProdSizeAggSupplProduct(productID, aggSupplierProductID);
	}
	
	@Override
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(long productID, long supplierModelID) throws ServerArchipelException{
		return pdSizeDefinition.getAllSizesForProdSizeAggSupplModel(productID, supplierModelID);
	}
	
	@Override
	public List<AggSupplierProductSize> getAggSupplierProductSizesForManualPREQ (long aggSupplierProductID, long laundryProductID, long laundrySizeID) throws ServerArchipelException{
		return pdAggSupplierProductSize.getAggSupplierProductSizesForManualPREQ(aggSupplierProductID, laundryProductID, laundrySizeID);
	}
	
	/**
	 * Transport articles are kept at four levels (product, product size, plant product and plant
	 * product size), each with its own PD object for reading, saving and the max-cart checks.
	 */
	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerProduct(long productID) throws ServerArchipelException{
	    return pdProductTransportArticle.getTransportArticlesPerProduct(productID);
	}
	
	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerProductSize(long productID, long sizeID) throws ServerArchipelException{
	    return pdProductTransportArticle.getTransportArticlesPerProductSize(productID, sizeID);
	}
	
	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException{
	    return pdPlantProductTransportArticle.getTransportArticlesPerPlantProduct(plantID, productID);
	}
	
	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeID) throws ServerArchipelException{
	    return pdPlantProductSizeTranspArticle.getTransportArticlesPerPlantProductSize(plantID, productID, sizeID);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void saveTransportArticlesPerProduct(ArrayList lines) throws ServerArchipelException{
	    pdProductTransportArticle.saveTransportArticlesPerProduct(lines);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void saveTransportArticlesPerProductSize(ArrayList lines) throws ServerArchipelException{
	    pdProductSizeTransportArticle.saveTransportArticlesPerProductSize(lines);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void saveTransportArticlesPerPlantProduct(ArrayList lines) throws ServerArchipelException{
	    pdPlantProductTransportArticle.saveTransportArticlesPerPlantProduct(lines);
	}
	@Override
	@AbsTransactional(doCommit = true)
	public void saveTransportArticlesPerPlantProductSize(ArrayList lines) throws ServerArchipelException{
	    pdPlantProductSizeTranspArticle.saveTransportArticlesPerPlantProductSize(lines);
	}

	@Override
	public List<TreatmentsPerSubcontractor> getAllTreatmentsTypePerSubcontractor(long subcontractorID) throws ServerArchipelException{
	    return pdSubcontractor.getAllTreatmentsTypePerSubcontractor(subcontractorID);
	}
	
	@Override
	public List<TreatmentType> getAllExternalAvailableTreatmentsType(long subcontractorID) throws ServerArchipelException{
	    return pdSubcontractor.getAllExternalAvailableTreatmentsType(subcontractorID);
	}

	@Override
	public int getPlantProductPackingGroup(long plantID, long productID) throws ServerArchipelException{
	    return pdPlantProductSettings.getPlantProductPackingGroup(plantID, productID);
	}

	@Override
	public ArrayList<WashingProcess> getWashingProcessesForMachine(long machineID) throws ServerArchipelException{
	    return pdWashingProcess.getCollectionForMachine(machineID);
	}
	
	@Override
	public List<Subcontractor> getAllSubcontractorsForCurrentPlant() throws ServerArchipelException{
	    return pdSubcontractor.getAllSubcontractorsForCurrentPlant();
	}	
	
	@Override
	public ArrayList<WashingProcess> getWashingProcessesForActiveMachinesOfPlant(long plantID) throws ServerArchipelException{
	    return pdWashingProcess.getCollectionForActiveMachinesOfPlant(plantID);
	}
	
	@Override
	public boolean existsMaxCartTransportArticlesPerProduct(long productID) throws ServerArchipelException {
		return pdProductTransportArticle.existsMaxCartTransportArticlesPerProduct(productID);
	}
	
	@Override
	public boolean existsMaxCartTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException {
		return pdPlantProductTransportArticle.existsMaxCartTransportArticlesPerPlantProduct(plantID, productID);
	}

	@Override
	public boolean existsMaxCartTransportArticlesPerProductSize(long productID, long sizeDefID) throws ServerArchipelException {
		return pdProductSizeTransportArticle.existsMaxCartTransportArticlesPerProductSize(productID,sizeDefID);
	}
	
	@Override
	public boolean existsMaxCartTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeDefID) throws ServerArchipelException {
		return pdPlantProductSizeTranspArticle.existsMaxCartTransportArticlesPerPlantProductSize(plantID, productID,sizeDefID);
	}
	@Override
	public boolean existsActiveSuppProdWithModificationsForSupplier(long supplierID) throws ServerArchipelException {
		return pdAggSupplierProduct.existsActiveSuppProdWithModificationsForSupplier(supplierID);
	}
	
	/**
	 * Reads MATERIALMAINTENANCEPROTECTION from the PRODUCT row with this PRODUCT_ID as an Integer
	 * and returns it as an int.
	 */
	@Override
	public int getMaterialMaintenanceProtection(long productID) throws ServerArchipelException{
		return HelperService.getObjectByCode("PRODUCT", "MATERIALMAINTENANCEPROTECTION", 1, new String[] {"PRODUCT_ID"}, new Object[] {productID}, Integer.class);
	}
	/**
	 * Pair scanning counts as on when the settings for this product at the current business unit's
	 * plant have the flag set, or when the product itself has it.
	 */
	@Override
	public boolean isProductScanCleanroomPair (long productID) throws ServerArchipelException{
		// When the plant settings already answer true, the || skips the pdProduct query.
		PlantProductSettings pps = pdPlantProductSettings.getUnique(getSession().getCurrentBusinessUnit().getPlant().getID(),productID);
		return (pps != null	&& pps.isCleanRoomBatchPairScan()) || (pdProduct.isProductScanCleanroomPair(productID));
	}
	@Override
	public HashMap<ProductSizeDTO,ArrayList<SizeDefinition>> getAllProductConversionForScannedUI(long custID, long destProdID , long destSizeID , long wiID) throws ServerArchipelException{
		return pdProductConversion.getAllProductConversionForScannedUI(custID, destProdID, destSizeID, wiID);
	}

	@Override
	public boolean hasRecordsToPrintingOrderFormReport(long reportParamRunID, long customerID, long distributionPointID)  throws ServerArchipelException{
		return pdProduct.hasRecordsToPrintingOrderFormReport(reportParamRunID, customerID, distributionPointID);
	}
	@Override
	public List<SizeBillingGroup> getAllSizeBillingGroupsAvailable(long productGroupID) throws ServerArchipelException {
		return pdSizeBillingGroup.getAllSizeBillingGroupAvailable(productGroupID);
	}

	@Override
	public SizeBillingGroup getStandardSizeBillingGroup() throws ServerArchipelException {
		return pdSizeBillingGroup.getStandardSizeBillingGroup();
	}
	@Override
	public List<SizeBillingGroup> getSizeBillingGroupForProductGroup(long productGroupID) throws ServerArchipelException{
		return pdSizeBillingGroup.getSizeBillingGroupForProductGroup(productGroupID);
	}

	/**
	 * When the CHARGESPECIALSIZE module is on and the definition has a size billing group, that
	 * group is applied to the product sizes before genericUpdate writes the size definition
	 * itself.
	 */
	@Override
	@AbsTransactional(doCommit=true)
	public void updateSizeDefinition(PersistentObject obj) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE)){
			SizeDefinition sd = (SizeDefinition)obj;
			if (sd.getSizeBillingGroup()!=null)
				pdProductSize.updateSizeBillingGroupOfProductSize(sd);
		}
		genericUpdate(obj);
	}
	public SizeBillingGroup getDefaultSizeBillingGroupForProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		return productService.getDefaultSizeBillingGroupForProductSize(productID, sizeDefinitionID);
	}
	/**
	 * Returns true when the old standard group is in use, and otherwise whether the new one is.
	 */
	@Override
	public boolean canChangeStandardSizeBillingGroup(long oldStandardSBGID, long newStandardSBGID) throws ServerArchipelException{
		// The second lookup runs only when the first one answered false.
		boolean isSizeBillingGroupAlreadyInUse = pdSizeBillingGroup.isSizeBillingGroupAlreadyInUse(oldStandardSBGID);
		if (!isSizeBillingGroupAlreadyInUse)
			isSizeBillingGroupAlreadyInUse = pdSizeBillingGroup.isSizeBillingGroupAlreadyInUse(newStandardSBGID);
		return isSizeBillingGroupAlreadyInUse;
	}
	@Override
	public boolean isSizeBillingGroupAlreadyInUse(long sizeBillingGroupID) throws ServerArchipelException {
		return pdSizeBillingGroup.isSizeBillingGroupAlreadyInUse(sizeBillingGroupID);
	}
	@Override
	public boolean isSizeBillingGroupAlreadyInUseWithinProductGroup(long sizeBillingGroupID, long productGroupID) throws ServerArchipelException {
		return pdSizeBillingGroup.isSizeBillingGroupAlreadyInUseWithinProductGroup(sizeBillingGroupID, productGroupID);
	}
	
	@Override
	@AbsTransactional(doCommit=true)
	public void updateContractForComponentsProducts(long contractID, boolean allowNonContractProducts) throws ServerArchipelException {
		pdContract.updateContractForComponentsProducts(contractID, allowNonContractProducts);
	}
	
	@Override
	public long getExistingStandardProduct(long customerID, long productID) throws ServerArchipelException {
		return pdProductListPerCustomer.getExistingStandardProduct(customerID, productID);
	}
	
	@Override
	public List<FinishingMethod> getFinishingMethodsPerProductForClientFilter (long customerID, long productID, WebLanguagesDTO webLanguages, long clientID) throws ServerArchipelException {
		return productService.getFinishingMethodsPerProductForClientFilter(customerID, productID, webLanguages, clientID);
	}
	
	@Override
	public boolean isFabricChargeUsedOnUniqueItem(long fabricChargeID) throws ServerArchipelException {
		return pdUniqueItemFabricCharge.isFabricChargeUsedOnUniqueItem(fabricChargeID);
	}
	
	@Override
	public DTOCodeDesc[] getFabricsForProduct(long productID) throws ServerArchipelException{
		return pdProduct.getFabricsForProduct(productID);
	}

	@Override
	public List<UniqueItemFabricCharge> getUniqueItemFabricCharge(long itemID,  boolean rag) throws ServerArchipelException {
		return pdUniqueItemFabricCharge.getUniqueItemFabricCharge(itemID, rag);
	}
	@Override
	public boolean existsSupplierOrderingTermsForDelDay(long id) throws ServerArchipelException {
		return pdAggSupplierOrderingTerms.existsSupplierOrderingTermsForDelDay(id);
	}
	@Override
	public boolean existsSupplierPriceTermsForDelDay(long id) throws ServerArchipelException {
		return pdAggSupplierPriceTerms.existsSupplierPriceTermsForDelDay(id);
	}
	@Override
	public boolean existsSupplierForDelDay(SupplierDelDays sdd) throws ServerArchipelException {
		return pdSupplier.existsSupplierForDelDay(sdd);
	}

	@Override
	public List<SizeBillingGroup> getSizeBillingGroupForSize(long productGroupID,String sizeCode) throws ServerArchipelException {
		return pdSizeBillingGroup.getSizeBillingGroupForProductSize(productGroupID,sizeCode);
	}
	
	@Override
	public int getTypeOfMerchandiseForContractProduct(long contractProductID) throws ServerArchipelException {
		return pdProduct.getTypeOfMerchandiseForContractProduct(contractProductID);
	}

	@Override
	public EmblemTemplate getEmblemTemplate(long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		return pdProductListPerCustomer.getEmblemTemplate(customerID, productID, sizeDefinitionID);
	}
	
	@Override
	public ProductListPerCustomer getProductListPerCustomerBasicInfo(long deliveryDateL ,long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);
		return pdProductListPerCustomer.getProductListPerCustomerBasicInfo(deliveryDate,customerID, productID, sizeID, finishingmethodID, false);
	}
	
	@Override
	public boolean existsProductForSearchField(long processedBUID, long customerID,List allowedTypesOfMerchandize) throws ServerArchipelException {
		return pdProduct.existsProductForSearchField(processedBUID, customerID, allowedTypesOfMerchandize);
	}
	@Override
	public boolean isSeasonLinkedToSDL(long plpc_id) throws ServerArchipelException {
		return pdProductListPerCustomer.isSeasonLinkedToSDL( plpc_id);
	}

	@Override
	public List<Product>	getProductsForActiveStockLocations(long customerID) throws ServerArchipelException{
		return pdProductListPerCustomer.getProductsForActiveStockLocations(customerID);
	}
	
	@Override
	public boolean existsPlpcWithSpecificBulkPackingTypeUpdated(long productID) throws ServerArchipelException{
		return pdProductListPerCustomer.existsPlpcWithSpecificBulkPackingTypeUpdated(productID);
	}
	
	@Override
	public ArrayList getAllPlpcForCustomer(long customerID)throws ServerArchipelException{
		return pdProductListPerCustomer.getActivePLPCForCustomer(customerID);
	}
	
	@Override
	public List<Product> getActivePLPCProducts(long customerID, List<Integer> allowedMerchandiseTypes, long deliveryDate, SelectionCriteria sc)throws ServerArchipelException{
		return pdProduct.getActivePLPCProducts(customerID, allowedMerchandiseTypes, ABSDateUtils.fromLongToDate(deliveryDate), sc);
	}
	
	@Override
	public WeighingCategory loadWeighingCategoryForWeighingCategoryDialog(long weighingCategoryID) throws ServerArchipelException{
		 return pdWeighingCategory.loadWeighingCategoryForWeighingCategoryDialog(weighingCategoryID);	
	}
	
	@Override
	public long getCirculationInventoryBasedOnActiveSDL(long plpcID) throws ServerArchipelException{
		return pdProductListPerCustomer.getCirculationInventoryBasedOnActiveSDL(plpcID);
	}

	/**
	 * Calls the same getActivePLPCForCustomer query as getAllPlpcForCustomer; no budget-protection
	 * filter is added here.
	 */
	@Override
	public List<ProductListPerCustomer> getActivePLPCWithBudgetProtectionForCustomer(long customerID) throws ServerArchipelException {
		return pdProductListPerCustomer.getActivePLPCForCustomer(customerID);
	}

	@Override
	public FactorsBM6 getBM6CurrentFactors(long plpcId) throws ServerArchipelException {
		return pdProductListPerCustomer.getBM6CurrentFactors(plpcId);
	}
	
	/**
	 * Passes the level enum and three nullable Long IDs, so callers can leave out IDs that the
	 * level does not need.
	 */
	@Override
	public FactorsBM6 getFactorsBM6Level(FactorsBM6.BM6Levels levelBM6, Long productGroupId, Long productId, Long plantId) throws ServerArchipelException {
		return pdProductGroupBM6.getFactorsBM6Levels(levelBM6, productGroupId, productId, plantId);
	}

	@Override
	public boolean isBM6Customer(long customerID) throws ServerArchipelException {
		return pdProductListPerCustomer.isBM6Customer(customerID);
	}

	@Override
	public List<FinishingMethod> getCommonFinishingMethodsForMultipleProductsExcludingAlreadyFMs(Set<Long> productIDs, Set<Long> finishingMethodIDs) throws ServerArchipelException {
		return pdFinishingMethod.getCommonFinishingMethodsForMultipleProductsExcludingAlreadyFMs(productIDs, finishingMethodIDs);
	}

	@Override
	public List<Product> getProductsWithNoRentBM1CPWMax(long customerID) throws ServerArchipelException {
		return pdProduct.getProductsWithNoRentBM1CPWMax(customerID);
	}

	@Override
	public List<SizeDefinition> getSizeDefinitionsWithNoRentBM1CPWMax(long customerID, long productID) throws ServerArchipelException {
		return pdSizeDefinition.getSizeDefinitionsWithNoRentBM1CPWMax(customerID, productID);
	}

	@Override
	public List<FinishingMethod> getFinishingMethodsWithNoRentBM1CPWMax(long customerID, long productID, long sizeID) throws ServerArchipelException {
		return pdFinishingMethod.getFinishingMethodsWithNoRentBM1CPWMax(customerID, productID, sizeID);
	}

	@Override
	public InternalImage getMUAProductImage(long productID) throws ServerArchipelException{
		return pdMUAProductImage.getImage(productID);
	}
	
	/**
	 * Records the selected customers for a conversion-wizard run under the given jobRunID and
	 * returns pdProductConversion's count; doCommit requests a commit.
	 */
	@Override
	@AbsTransactional(doCommit=true)
	public int writeCustomersToBeProcessed(List<Long> customerIDsList, int filterOn, long jobRunID, long sourceProductID, long destProductID, long sourceSizeID, long destSizeID) throws ServerArchipelException {
		return pdProductConversion.writeCustomersProductConversionWizard(customerIDsList, filterOn, jobRunID, sourceProductID, destProductID, sourceSizeID, destSizeID);
	}
	
	@Override
	public long getNextProductConversionJobRunId() throws ServerArchipelException {
		return pdProductConversion.getNextJobRunID();
	}
	
	/**
	 * Reads the status column from the product status table by PRODUCT_ID as a String.
	 */
	@Override
	public String getAXAPTAProductStatus(long productID) throws ServerArchipelException {
		try {
			// An ExhaustedResultSetException from the lookup is returned as an empty string
			// instead of being propagated.
			return HelperService.getObjectByCode("PRODUCTAXAPTA", "AXAPTAPRODUCTSTATUS", 1, new String[] {"PRODUCT_ID"}, new Object[] {productID}, String.class);
		} catch (ExhaustedResultSetException ex) {
			return "";
		}
	}
	
	/**
	 * Delegates to productService, which signals through ServerArchipelException when the size may
	 * not be deleted; there is no return value.
	 */
	public void canDeleteProductSize(ProductSize productSize) throws ServerArchipelException {
		productService.canDeleteProductSize(productSize);
	}
	
	/**
	 * Asks for REQUIRES_NEW propagation, which in its usual meaning deletes and commits in a
	 * transaction of its own, apart from any caller's.
	 */
	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void deleteCheckProductConversionRun() throws ServerArchipelException {
		pdProductConversion.deleteCheckProductConversionRun();
	}
	
	/**
	 * Returns the run record as a code and description, creating it when needed; doCommit requests
	 * a commit of that insert.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public DTOCodeDesc getOrCreateCheckProductConversionRunRecord() throws ServerArchipelException {
		return pdProductConversion.getOrCreateCheckProductConversionRunRecord();
	}
	
	@Override
	public boolean existActivePLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.existActivePLPC(customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	@Override
	public PlantProdSettingsFlexField getPlantProdSettingsFlexFieldForPlantProduct(long plantID, long productID) throws ServerArchipelException {
		 return pdPlantProdSettingsFlexField.getPlantProdSettingsFlexFieldForPlantProduct(plantID, productID);
	}
	
	@Override
	public List<Supplier> getAllSuppliersCollection(SelectionCriteria sc) throws ServerArchipelException {
		return pdSupplier.getAllSuppliersCollection(sc);
	}

	@Override
	public Product loadProductPackType(Product product) throws ServerArchipelException {
		return pdProduct.loadPackType(product);
	}
	
	@Override
	public boolean hasActivePLPCProducts(long customerID, List<Integer> allowedMerchandiseTypes) throws ServerArchipelException{
		return productService.hasActivePLPCProducts(customerID, allowedMerchandiseTypes);
	}
	
	/**
	 * Declares no ServerArchipelException, unlike the other methods, and returns what pdProduct
	 * loads for the product ID.
	 */
	@Override
	public Product loadWeighingCategoryTheoreticalWeightByProductId(long productId) {
		return pdProduct.loadWeighingCategoryTheoreticalWeightByProductId(productId);
	}
}
