/*
 * Turns product REST gateway requests into Product, ProductSize, ProductFinishingMethod,
 * PackContents and ProductGroup objects, checks them against lookup tables, plant settings and
 * installed modules, and writes them through the data-access fields. Adds and updates of a product
 * run in two steps: getAddProduct or getProductUpdate builds a Product from the DTO and fills
 * defaults, then processProduct resolves every referenced code to an ID with
 * HelperService.getIDByCode, applies the type-of-merchandise rules and calls create or store.
 * getProductUpdate first loads the stored product and writes missing pack values back into the
 * request DTO, because populateOrProduct rebuilds the OR pack from the request alone. Sizes,
 * finishing methods, pack contents and product groups have their own add, modify and delete paths.
 * Read queries are passed straight to pdProductRest, and every rule failure is thrown as a Rest
 * exception carrying a short code string.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.ors.ExpirationCode;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceTransaction;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.billing.PDTurnoverGroup;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.garment.PDFinishingCode;
import obvatia.dal.garment.PDImage;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.ors.PDExpirationCode;
import obvatia.dal.ors.PDProductORPack;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDActivity;
import obvatia.dal.product.PDColor;
import obvatia.dal.product.PDEmblemFont;
import obvatia.dal.product.PDFabric;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDTreatmentType;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dal.rest.PDProductRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.rest.exception.RestUnexpectedException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddProductDTO;
import obvatia.rest.gateway.dtos.AddProductFinMethodDTO;
import obvatia.rest.gateway.dtos.AddProductResponseDTO;
import obvatia.rest.gateway.dtos.AddProductSizeDTO;
import obvatia.rest.gateway.dtos.DeletePackContentTypeDTO;
import obvatia.rest.gateway.dtos.DeleteProductFinMethodDTO;
import obvatia.rest.gateway.dtos.DeleteProductSizeRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.GetProductDTO;
import obvatia.rest.gateway.dtos.PackContentsDTO;
import obvatia.rest.gateway.dtos.PackContentsTypeDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductFinMethodTypeDTO;
import obvatia.rest.gateway.dtos.ProductGroupDTO;
import obvatia.rest.gateway.dtos.ProductSizeTypeDTO;
import obvatia.rest.gateway.dtos.ProductTypeDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestConflictException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

/** Provides methods for product REST services.
 */
@Service
public class ProductRestService extends GenericService {

	/**
	 * Product data access used across the class: loading by ID, the EAN uniqueness check, and the
	 * final create or store at the end of processProduct.
	 */
	private PDProduct pdProduct;
	/**
	 * Loads a finishing code in processProduct so that an inactive one can be rejected.
	 */
	private PDFinishingCode pdFinishingCode;
	/**
	 * Loads a fabric when the product has type of merchandise 4, to read its emblem flag.
	 */
	private PDFabric pdFabric;
	/**
	 * Image data-access object.
	 */
	private PDImage pdImage;
	/**
	 * Loads a product group to read its active flag and its turnover groups for the product, and
	 * creates or stores product groups in the product-group paths.
	 */
	private PDProductGroup pdProductGroup;
	/**
	 * Loads a weighing category so that processProduct can reject an inactive one.
	 */
	private PDWeighingCategory pdWeighingCategory;
	/**
	 * Loads colors to read the emblem flag and the residential-service value used for types 4 and
	 * 5 and for emblem colors.
	 */
	private PDColor pdColor;
	/**
	 * Tax group access: load, loadInfo and getTaxGroupForCode, which returns the group with a
	 * given code for a given country ID, or null when there is none.
	 */
	private PDTaxGroup pdTaxGroup;
	/**
	 * Pack contents access: the pack-content check on update, store, create, remove, the maximum
	 * sequence number and the lookup used by deletePackContents.
	 */
	private PDPackContents pdPackContents;
	/**
	 * Loads finishing methods so that inactive ones can be rejected.
	 */
	private PDFinishingMethod pdFinishingMethod;
	/**
	 * Loads emblem fonts so that inactive ones can be rejected.
	 */
	private PDEmblemFont pdEmblemFont;
	/**
	 * Product size access: maximum sequence number, existence check, create, remove and the bulk
	 * deactivation used with AMMCUSTOM.
	 */
	private PDProductSize pdProductSize;
	/**
	 * Loads size definitions to read their emblem flag for type 4 products.
	 */
	private PDSizeDefinition pdSizeDefinition;
	/**
	 * Supplies the default quality grade when a new product is added without one.
	 */
	private PDQualityGrade pdQualityGrade;
	/**
	 * Product finishing method access: the method-and-product existence check for pack contents,
	 * and create and remove.
	 */
	private PDProductFinishingMethod pdProductFinishingMethod;
	/**
	 * Read side: paged DTO lists of products, product groups, sizes, finishing methods and pack
	 * contents.
	 */
	private PDProductRest pdProductRest;
	/**
	 * Source of int, boolean and string settings, per plant or global, and of module checks such
	 * as ORS, EDIFAKT and MATSORTINTERFACE.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Gives the first plant used for tax; its settings decide TAXDEFINITION and USETURNOVERGROUP
	 * in processProductGroup.
	 */
	private PDPlant pdPlant;
	/**
	 * Loads the activity of a product group so that an inactive one can be rejected.
	 */
	private PDActivity pdActivity;
	/**
	 * Called when an update changes a product group's activity; the status it returns chooses
	 * between OK, a warning code and a failure.
	 */
	private PDCustomerActivities pdCustomerActivity;
	/**
	 * Gives the taxable country that is set on a product group's tax group.
	 */
	private PDCountry pdCountry;
	/**
	 * Loads turnover groups so that their active flag and tax group can be checked.
	 */
	private PDTurnoverGroup pdTurnoverGroup;
	/**
	 * Loads the OR pack assembly label layout, for its label type and sterile flag, and refills
	 * its code on update.
	 */
	private PDLabelLayout pdLabelLayout;
	/**
	 * Loads treatment types (the sterilization process) for OR packs.
	 */
	private PDTreatmentType pdTreatmentType;
	/**
	 * Loads an existing OR pack record so that its timestamp can be copied before the write on
	 * update.
	 */
	private PDProductORPack pdProductORPack;
	/**
	 * Loads expiration codes so that a stored code can be copied back into an update request.
	 */
	private PDExpirationCode pdExpirationCode;
	
	/**
	 * Business check used before a product size is removed; a WarningException from it is turned
	 * into PRD206.
	 */
	private ProductService productService;
	
	
	/**
	 * Gets the list of products
	 * @param paginationRequestParam
	 * @return
	 * @throws ServerArchipelException
	 */
	public PaginableList<GetProductDTO> getProducts(PaginationRequestParamDTO paginationRequestParam) throws ServerArchipelException
	{
		// The second argument is the code filter that getProductByCode fills in; passing null
		// leaves the list unfiltered by code.
		return pdProductRest.getProducts(paginationRequestParam, null);
	}
	
	
	/** Gets information about a specific product
	 * @param code
	 * @return
	 */
	public GetProductDTO getProductByCode(String code) throws ServerArchipelException
	{
		// invoke the method with a filter
		PaginableList<GetProductDTO> productList = pdProductRest.getProducts(new PaginationRequestParamDTO(0l, Timestamp.valueOf(LocalDateTime.parse("1970-01-01T01:00:00.000")), 1), code );
		
		// Only the first matching entry is returned. A null list or an empty result gives null
		// instead of an exception, so callers must check for null themselves.
		if(productList != null && productList.getResourceList() != null && !productList.getResourceList().isEmpty())
			return productList.getResourceList().get(0);

		return null;
	}

	
	/**
	 * Loads the product with a specific code
	 * @param code
	 * @return
	 * @throws RestWebServicesException 
	 */
	public Product getProduct(String code) throws RestWebServicesException, ServerArchipelException
	{
		// Stays null only until the lookup succeeds; if the lookup fails the method throws, so the
		// load below always gets a Product with an ID.
		Product product = null;
		try
		{
			// Any exception from the code-to-ID lookup, such as an unknown code, becomes a bad
			// request PRD032 before anything is loaded.
			long pID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", code);
			product = new Product(pID);
		}
		catch(Exception ex)
		{
			throw new RestBadRequestException("PRD032"); 
		}
		
		// The load is outside the try, so its exceptions reach the caller unchanged instead of
		// being turned into PRD032.
		pdProduct.load(product);
		return product;
	}
	
	
	/** Adds a product
	 * @param request
	 * @return
	 * @throws ServerArchipelException
	 * @throws RestWebServicesException 
	 */
	public AddProductResponseDTO addProduct(AddProductDTO request) throws ServerArchipelException, RestWebServicesException
	{
		// The response carries no product data, only the error code, which is set to OK once
		// processing returns without an exception.
		AddProductResponseDTO response = new AddProductResponseDTO();
		
		// Building and writing are separate: getAddProduct checks the request and fills defaults,
		// then processProduct with addMode true checks references and creates the product, and
		// fails with a conflict if the code already exists.
		Product product = getAddProduct(request);
		processProduct(product, true, false);
		
		// forming response
		response.setErrorCode("OK");
		return response;
	}
	
	
	/** Modifies an existing product */
	public AddProductResponseDTO modifyProduct(ProductTypeDTO request) throws RestWebServicesException, ServerArchipelException
	{
		// Same response shape as addProduct; a failure surfaces as an exception, never as a
		// different error code.
		AddProductResponseDTO response = new AddProductResponseDTO();
		Product product = getProductUpdate(request);
		// With updateMode true, processProduct requires the code to exist, keeps the stored type
		// of merchandise, timestamp and parent product, and stores instead of creating.
		processProduct(product, false, true);
		
		response.setErrorCode("OK");
		return response;
	}
	
	
	/** Builds the product to be added from the request
	 * @param prodType
	 * @return
	 * @throws ServerArchipelException
	 * @throws RestWebServicesException 
	 */
	public Product getAddProduct(AddProductDTO prodType) throws ServerArchipelException, RestWebServicesException
	{
		// Starts from an empty Product; any field the request leaves null keeps the Product
		// default unless a branch below gives it one.
		Product prod = new Product();
		
		// The code is checked first; weighing category, type of merchandise and product sizes are
		// required too, but are checked further down, so a request missing several of them fails
		// on whichever check comes first.
		if(prodType.getCode() ==null)
		{
			throw new RestBadRequestException("PRD226"); 
		}
		
		prod.setCode(prodType.getCode());
		// Active defaults to true when the request leaves it null.
		prod.setActive(prodType.getActive() != null ? prodType.getActive() : true);
			
		if(prodType.getDescription() != null)
		{
			// Length limits are description 30, long description 60 and short description 6
			// characters; a longer value fails with a precondition error instead of being cut.
			if(prodType.getDescription().length()>30)
			{
				throw new RestPreconditionFailedException("PRD137"); 
			}
			
			// The description becomes a one-entry list, flagged for insert ('I'), in the session's
			// current language; processProduct later pairs it with the long descriptions and fills
			// in missing languages.
			DescriptionObject dob = new DescriptionObject('I', getSession().getCurrentLanguage(), prodType.getDescription());
			ArrayList<DescriptionObject> descr = new ArrayList<>();
			descr.add(dob);
			
			prod.setAllDescriptions(descr);
		} 
		
		if(prodType.getLongDescription() != null)
		{
			if(prodType.getLongDescription().length()>60)
			{
				throw new RestPreconditionFailedException("PRD138"); 
			}
			DescriptionObject dobLong = new DescriptionObject('I', getSession().getCurrentLanguage(), prodType.getLongDescription());
			ArrayList<DescriptionObject> descrLong = new ArrayList<>();
			descrLong.add(dobLong);
			prod.setAllLongDescriptions(descrLong);
		}
		
		if(prodType.getShortDescription() != null)
		{
			if(prodType.getShortDescription().length()>6)
			{
				throw new RestPreconditionFailedException("PRD262"); 
			}
			// Math.min keeps the substring in range for values shorter than 6 characters, so "AB"
			// stays "AB" and "ABCDEF" stays whole.
			prod.setShortDescription(prodType.getShortDescription().substring(0, Math.min(6, prodType.getShortDescription().length())));
		}
		
		// Products added through this method always have the model flag cleared.
		prod.setModel(false);
				
		if(prodType.getLegacyCode() != null)
		{
			// When the LEGACY_CODE setting is 2 the legacy code is silently dropped; any other
			// value stores it after the 12-character check.
			int systemSettingLegacyCode = systemSettingsAndModulesMgr.getIntSettingValue("LEGACY_CODE");
			if(systemSettingLegacyCode!=2) //Don't save legacy code if legacyCode button is disabled
			{
				if(prodType.getLegacyCode().length()>12)
				{
					throw new RestPreconditionFailedException("PRD141"); 
				}
				prod.setLegacyProductCode(prodType.getLegacyCode());
			}
		}
		// An EAN number is copied only when sent; processProduct later resets it to 0 unless the
		// EDIFAKT module is present.
		if(prodType.getEANNumber()!=null)
			prod.setEANNumber(prodType.getEANNumber()!=null ? prodType.getEANNumber() :0);
		if(prodType.getWeight()!=null)
			prod.setTheoreticalWeight(prodType.getWeight());

		// Referenced entities such as registration unit, product group, weighing category, color,
		// fabric, washing process and supplier carry only a code or number here; processProduct
		// resolves each to an ID and fails if it is unknown.
		if(prodType.getRegistrationUnitCode() != null)
		{
			RegistrationUnit ru = new RegistrationUnit();
			ru.setCode(prodType.getRegistrationUnitCode());
			prod.setRegistrationUnit(ru);
		}
		
		if(prodType.getProductGroupCode() != null)
		{
			ProductGroup pg = new ProductGroup();
			pg.setCode(prodType.getProductGroupCode());
			prod.setProductGroup(pg);
		}
		
		// The weighing category is required when adding; on update it may be left out and the
		// stored one stays.
		if(prodType.getWeighingCategoryCode() == null)
		{
			throw new RestBadRequestException("PRD038"); 
		}
		
		if(prodType.getWeighingCategoryCode() != null)
		{
			WeighingCategory wc = new WeighingCategory();
			wc.setCode(prodType.getWeighingCategoryCode());
			prod.setWeighingCategory(wc);
		}

		if(prodType.getTypeOfMerchandize() != null)
		{
			// The DTO value goes through toString and Integer.parseInt, so the stored type of
			// merchandise is a plain int.
			String typeMerchantize = prodType.getTypeOfMerchandize().toString();
			prod.setTypeOfMerchandise(Integer.parseInt(typeMerchantize));
		}
		
		if(prodType.getColorCode() != null)
		{
			Color color = new Color();
			color.setCode(prodType.getColorCode());
			prod.setColor(color);
		}
		
		if(prodType.getFabricCode() != null)
		{
			Fabric fabric = new Fabric();
			fabric.setCode(prodType.getFabricCode());
			prod.setFabric(fabric);
		}
		
		if(prodType.getWashingProcessCode() != null)
		{
			WashingProcess wp = new WashingProcess();
			wp.setCode(prodType.getWashingProcessCode());
			prod.setWashingProcess(wp);
		}
		
		if(prodType.getSupplierNumber() != null)
		{
			Supplier supplier = new Supplier();
			supplier.setSupplierNumber(prodType.getSupplierNumber());
			prod.setSupplier(supplier);
		}
		
		// The Def flags record whether the request sent the value at all, so processProduct can
		// tell an explicit value from an untouched default; for example, a null auto replacement
		// leaves DefAutoReplacement false and the field unset.
		prod.setDefAutoReplacement(prodType.getAutoReplacement() != null);
		prod.setDefMinTurnOver(prodType.getMinimumTurnAround() != null);
		if(prodType.getAutoReplacement() != null)
			prod.setAutoReplacement(prodType.getAutoReplacement());
		if(prodType.getMinimumTurnAround() != null)
			prod.setMinimumTurnAround(prodType.getMinimumTurnAround());
			
		// The single tax group is also put in the product's tax group list, because processProduct
		// checks that list on add and resolves every entry in it.
		if(prodType.getTaxGroupCode() != null)
		{
			TaxGroup taxGroup = new TaxGroup();
			taxGroup.setCode(prodType.getTaxGroupCode());
			prod.setTaxGroup(taxGroup);
			// processProduct checks and stores the product's tax groups from this list
			prod.setTaxGroups(new ArrayList<>(List.of(taxGroup)));
		}
		
		// Invoice column is parsed from the DTO value; processProduct checks it against
		// RENTSPECIFICATION2 and the configured column lines.
		if(prodType.getInvoiceColumn() != null)
			prod.setInvoiceColumn(Integer.parseInt(prodType.getInvoiceColumn().toString()));
		if(prodType.getPackingSequence() != null)
			prod.setPackingSequence(prodType.getPackingSequence());
		if(prodType.getVolumeUnits() != null)
			prod.setVolumeUnits(prodType.getVolumeUnits());
			
		// SETTLEMENTACTIVE for the session's plant feeds the exchange method default just below.
		boolean settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
		
		// The exchange method comes from the request when sent; otherwise it is 1 for type 2 or
		// when settlement is active, and 3 in every other case. Example: type 1 without settlement
		// gets 3, and type 1 with settlement gets 1.
		if(prodType.getExchangeMethod() != null)
		{
			prod.setExchangeMethod(Integer.parseInt(prodType.getExchangeMethod().toString()));
		}
		else if((prodType.getTypeOfMerchandize() != null && prodType.getTypeOfMerchandize() == 2) || settlementActive)
		{
			prod.setExchangeMethod(1); //defaults to 1 - for garments and if settlement is true
		}
		else
		{
			// The fallback when there is no request value, the type is not 2 and settlement is
			// off.
			prod.setExchangeMethod(3);
		}

		// The finishing code is carried by code only; processProduct keeps it only for type 2, or
		// for type 1 with the mat sort interface module, and clears it otherwise.
		if(prodType.getFinishingCode() != null)
		{
			FinishingCode fc = new FinishingCode();
			fc.setCode(prodType.getFinishingCode());
			prod.setFinishingCode(fc);
		}
		
		// Soil count method is taken as given here; processProduct checks its range of 0 to 3 and
		// overrides it for type 5.
		if(prodType.getSoilCountMethod() != null)
			prod.setSoilCountMethod(Integer.parseInt(prodType.getSoilCountMethod().toString()));

		//for residential service packing up type is not needed (1= default)
		if (prodType.getTypeOfMerchandize() != null && prodType.getTypeOfMerchandize() == 5) {
		    prod.setPutUpType(1);
		}
		else if(prodType.getPutUpType() != null)
		{
			// An explicit put-up type wins whenever the type of merchandise is not 5.
			prod.setPutUpType(prodType.getPutUpType());
		}
		else //put up type will be obtained from system settings
		{
			// The fallback is the global PUTUPTYPE setting, read without a plant; processProduct
			// still requires a result from 1 to 5.
			int ssPutUpType = systemSettingsAndModulesMgr.getIntSettingValue("PUTUPTYPE");
			prod.setPutUpType(ssPutUpType);
		}
		
		if(prodType.getMaxWashes() != null)
			prod.setMaxWashes(Integer.parseInt(prodType.getMaxWashes().toString()));
		
		// to do: recordPassiveStock can be null for ads
		if (prodType.getTypeOfMerchandize() != null&& prodType.getTypeOfMerchandize() != 5) {
             // For any known type other than 5, DefRecordPassive notes whether the flag was sent
             // and a missing flag becomes false; for type 5 or a null type neither field is set
             // here.
             prod.setDefRecordPassive(prodType.getRecordPassiveStock() != null);
             prod.setRecordPassiveStock((prodType.getRecordPassiveStock() != null) ? prodType.getRecordPassiveStock() : false);
        }
		
		if(prodType.getOccupancyRelated() != null)
		{
			prod.setOccupancyRelated(prodType.getOccupancyRelated());
		}
		if(prodType.getUniquePoolAllowed() != null)
		{
			prod.setUniquePoolItem(prodType.getUniquePoolAllowed());
		}
		
		if(prodType.getSizeTypeCode() != null)
		{
			SizeType st = new SizeType();
			st.setCode(prodType.getSizeTypeCode());
			prod.setSizeType(st);
		}
		
		// Types 4 and 5 never allow special sizes even when requested; when the request leaves the
		// flag out, the default is true whatever the type, and processProduct later forces false
		// for types 4 and 5.
		if(prodType.getSpecialSizeAllowed() != null)
		{
			if(prodType.getTypeOfMerchandize() != null && (prodType.getTypeOfMerchandize() == 4 || prodType.getTypeOfMerchandize() == 5))
				prod.setSpecialSize(false);
			else
				prod.setSpecialSize(prodType.getSpecialSizeAllowed());
		}
		else
		{
			prod.setSpecialSize(true); // default; if not set, specialSize = true
		}
		
		if(prodType.getSquareMeters() != null)
			prod.setSquareMeters(prodType.getSquareMeters());
		
		// The alternative size reservation is set only for type 2 and defaults to false there;
		// other types keep the Product default.
		if(prodType.getTypeOfMerchandize() != null && prodType.getTypeOfMerchandize() == 2)
			prod.setAlternativeSizeReservation((prodType.getAlternativeSizeReservation() != null) ? prodType.getAlternativeSizeReservation() : false);
			
		// to do: check OR module to see if pack is settable
		boolean hasORS = systemSettingsAndModulesMgr.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.ORS);
		
		// The pack type range depends on the ORS module: 0 to 3 with it, 0 to 1 without. For
		// example, pack type 2 without ORS fails with PRD264.
		if(prodType.getPackType() != null)
		{
			if (hasORS && (prodType.getPackType() < 0 || prodType.getPackType() > 3))
				throw new RestPreconditionFailedException("PRD243");
			else if (!hasORS && (prodType.getPackType() < 0 || prodType.getPackType() > 1))
				throw new RestPreconditionFailedException("PRD264");			
		}
		
		 
		// populateOrProduct runs after the range check, so it only sees valid pack types; it
		// checks the ORS module again itself and does nothing without it.
		populateOrProduct(prodType, prod);
		 
		// Without ORS the pack settings collapse to a flag: types 1 and 3 become a pack with pack
		// type 1 when the requested pack type is above 0, and every other type is stored with pack
		// false and pack type 0. Example: type 3 with pack type 1 gives pack true and pack type 1.
		if (!hasORS) {
             if (prodType.getTypeOfMerchandize() == 1|| prodType.getTypeOfMerchandize() == 3) {
                 prod.setPack((prodType.getPackType() != null) ? prodType.getPackType() > 0 : false);
                 prod.setPackType(prod.isPack() ? 1 : 0);
             }
             else {
                 prod.setPack(false);
                 prod.setPackType(0);
             }
        }
		
		// Types 4 and 5 always have a packing amount of 1; other types use the request value,
		// narrowed to short, or 1 when none is sent.
		if(prodType.getTypeOfMerchandize() != null && (prodType.getTypeOfMerchandize() == 4 || prodType.getTypeOfMerchandize() == 5))
		{
			prod.setPackingAmount((short) 1);
		}
		else
		{
			prod.setPackingAmount((prodType.getPackingAmount() != null) ? prodType.getPackingAmount().shortValue() : 1);
		}
			
		// -999 marks "no fulfillment group"; processProduct skips the APPARELINTERFACE value check
		// for it.
		prod.setFulFillmentGroup((prodType.getFulfillmentGroup() != null) ? prodType.getFulfillmentGroup() : -999);
		
		// The return grade and product ranking carry only their code and ranking; processProduct
		// looks up their IDs and replaces these objects with resolved ones.
		if(prodType.getReturnGradeCode() != null)
		{
			prod.setDefaultQualityGrade(new QualityGrade());
			prod.getDefaultQualityGrade().setCode(prodType.getReturnGradeCode());
		}
		if(prodType.getProductRankingCode() != null)
		{
			prod.setProductRanking(new ProductRanking());
			prod.getProductRanking().setRanking(prodType.getProductRankingCode());
		}
		
		if(prodType.getTypeOfMerchandize() == null)
		{
			throw new RestBadRequestException("PRD041"); 
		}
		
		// Modification groups are built only for type 2 products.
		if(prodType.getTypeOfMerchandize() == 2)
		{
			setProductModificationGroups(prodType, prod);
		}

		// default productPDAConfirmationSettings
		boolean systemSettingCONFIRMPRODUCTONPDA = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "CONFIRMPRODUCTONPDA");
		// Both the plant's CONFIRMPRODUCTONPDA value and whether that setting counts as the
		// default decide the PDA confirmation below.
		boolean isDefaultCONFIRMPRODUCTONPDA = systemSettingsAndModulesMgr.isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(), "CONFIRMPRODUCTONPDA");
		// A null, 1 or 2 in the request gets a real value and any other number gets -999, which
		// processProduct rejects with PRD099. In the accepted branch type 5 always gets 2, a sent
		// 1 or 2 is kept only when the setting is used as default, and otherwise the plant setting
		// maps true to 1 and false to 2.
		if(prodType.getConfirmProductOnPDA() != null && (prodType.getConfirmProductOnPDA() == 1 || prodType.getConfirmProductOnPDA() == 2) || prodType.getConfirmProductOnPDA() == null)
		{
			//product for residential service is without confirmation on PDA
            if (prodType.getTypeOfMerchandize() == 5) {
                prod.setConfirmProductOnPda(2);
            }
            else if(isDefaultCONFIRMPRODUCTONPDA && prodType.getConfirmProductOnPDA()!=null) 
			{
				prod.setConfirmProductOnPda(prodType.getConfirmProductOnPDA());
			}
			else 
			{
				prod.setConfirmProductOnPda(systemSettingCONFIRMPRODUCTONPDA? 1 : 2);
			}
		}
		else 
		{
			prod.setConfirmProductOnPda(-999);
		}
		
		// The emblem is built only when the request has an emblem part; for type 4 processProduct
		// requires an emblem on add and fails with PRD066 without one.
		if(prodType.getEmblemSpecification() != null)
		{
			EmblemProduct emblemProd = new EmblemProduct();
			
			// A missing emblem type becomes -1; processProduct turns that into PRD068 for type 4
			// on add, and for any other case it fails the check that the type is 1, 2 or 3.
			if(prodType.getEmblemSpecification().getEmblemType() != null)
			{	
				emblemProd.setEmblemType(Integer.parseInt(prodType.getEmblemSpecification().getEmblemType().toString()));
			}
			else
			{
				emblemProd.setEmblemType(-1);
			}
			// Emblem colors carry only their codes and the font only its description;
			// processProduct resolves them and requires each to be usable for emblems and the font
			// to be active.
			if(prodType.getEmblemSpecification().getTextColorCode() != null)
			{
				Color color = new Color();
				color.setCode(prodType.getEmblemSpecification().getTextColorCode());
				emblemProd.setTextColor(color);
			}
			if(prodType.getEmblemSpecification().getBorderColorCode() != null)
			{
				Color color = new Color();
				color.setCode(prodType.getEmblemSpecification().getBorderColorCode());
				emblemProd.setBorderColor(color);
			}
			if(prodType.getEmblemSpecification().getEmblemFontDescription() != null)
			{
				EmblemFont emblemFont = new EmblemFont();
				emblemFont.setDescription(prodType.getEmblemSpecification().getEmblemFontDescription());
				emblemProd.setFont(emblemFont);
			}
			
			prod.setEmblemProduct(emblemProd);
		}
		
		// Finishing methods are skipped entirely for type 4 and when the type is null; for type 4
		// processProduct then requires a non-null list on add, so the request fails with PRD074.
		if(prodType.getProductFinMethodType() != null && prodType.getTypeOfMerchandize()!=null && prodType.getTypeOfMerchandize()!=4)
		{
                List<ProductFinMethodTypeDTO> list = prodType.getProductFinMethodType();
                Iterator it = list.iterator();
                ArrayList fmList = new ArrayList();
                
                while(it.hasNext())
                {
                    // Each entry gets a new WebServiceTransaction;
                    // setFinishingMethodsForProcessing only checks for a duplicate, and flags the
                    // entry for insert, when that transaction is present.
                    ProductFinishingMethod fm = getProductFinMethod((ProductFinMethodTypeDTO) it.next());
                    fmList.add(fm);
                }
                
                prod.setAllProductFinishingMethods(fmList);
		}
		// At least one product size is required; an empty or missing list fails with PRD076, after
		// every earlier field has already been checked.
		if (prodType.getProductSizeType() != null && !prodType.getProductSizeType().isEmpty())
		{
		        List<ProductSizeTypeDTO> list = prodType.getProductSizeType();
		        Iterator it = list.iterator();
		        ArrayList stList = new ArrayList();
		        
		        while(it.hasNext())
		        {
		                ProductSizeTypeDTO obj = (ProductSizeTypeDTO) it.next();
		                // getProductSize checks the size code and packing amount and leaves -1
		                // markers in the fields the request did not send.
		                ProductSize ps = getProductSize(obj);
		                
		                if(prodType.getTypeOfMerchandize()!=null && (prodType.getTypeOfMerchandize() ==4 || prodType.getTypeOfMerchandize() ==5))
		                {
		                	// Types 4 and 5 force a packing amount of 1 on every size, overriding
		                	// the request.
		                	ps.setPackingAmount(1);
		                }
		                
		                // -1.0 is the marker getProductSize leaves when a size has no square
		                // meters; such a size inherits the product value. For example, a product
		                // with 2.5 and a size without a value gives the size 2.5, and without a
		                // product value the marker stays for setSizesForProcessing to replace with
		                // 0.
		                if(ps.getSquareMeters()==-1.0 && prodType.getSquareMeters()!=null)
		            	{
		            		ps.setSquareMeters(prodType.getSquareMeters());
		            	}
		                
		                stList.add(ps);
		        }
		        
		        // The built list replaces any sizes on the new product; setSizesForProcessing
		        // later resolves IDs and numbers them.
		        prod.setAllProductSizes(stList);
		        
		        // The image code is resolved only on this path, because a request without sizes
		        // fails right after it.
		        setImage(prodType, prod);
		}
		
		else 
		{
			throw new RestBadRequestException("PRD076"); 
		}

		// The packing product type accepts only 1 or 2 when sent; any other value fails with
		// PRD267, and null leaves the default.
		if (prodType.getPackingProductType() != null) {
            if (prodType.getPackingProductType() == 1|| prodType.getPackingProductType() == 2) {
                prod.setPackingProductType(prodType.getPackingProductType());
            }
            else {
                throw new RestPreconditionFailedException("PRD267");
            }
        }
		
		return prod;
	}
	
	/**
	 * Gets the ProductTypeDTO from the request and creates the pack/unpack product type 
	 * @param prodType
	 * @param prod
	 * @throws RestWebServicesException 
	 * @throws ServerArchipelException 
	 */
	private void populateOrProduct(ProductTypeDTO prodType, Product prod) throws RestWebServicesException, ServerArchipelException 
	{
		// Acts only when ORS is installed and the request has a pack type. Pack type 0 sets how
		// the product may be used as pack content, types 2 and 3 build a new ProductORPack, and
		// type 1 only sets the pack type.
		boolean hasORS = systemSettingsAndModulesMgr.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.ORS);
		
		// set advanced pack product settings
        if (hasORS && prodType.getPackType() != null) {
            // The pack type is copied before the branches, so the later checks read the product's
            // value, which is now the request value.
            prod.setPackType(prodType.getPackType());
            if (prod.getPackType() == 0) {
                // For a non-pack product, the allowed pack-content mode defaults to 0 and must be
                // 0 to 3; for example, 4 fails with PRD255.
                prod.setOrPackContentsAllowed((prodType.getOrPackContentAllowed() != null) ? prodType.getOrPackContentAllowed() : 0);
                if (prod.getOrPackContentsAllowed() < 0 || prod.getOrPackContentsAllowed() > 3)
                    throw new RestBadRequestException("PRD255");
                // Lot numbers are required only when all three flags are sent with these values:
                // unique pool false, record passive stock true and lot number required true. Any
                // null among them gives false.
                prod.setLotNumberRequired(
                        prodType.getUniquePoolAllowed() != null && prodType.getUniquePoolAllowed() == false &&
                        prodType.getRecordPassiveStock() != null && prodType.getRecordPassiveStock() == true &&
                        prodType.getLotNumberRequired() != null && prodType.getLotNumberRequired() == true);
            } else if (prod.getPackType() == 2 || prod.getPackType() == 3) {    
                
                // Pack types 2 and 3 require unique pool to be explicitly true; null or false
                // fails with PRD265.
                if (prodType.getUniquePoolAllowed() == null || prodType.getUniquePoolAllowed() == false) {
                    throw new RestPreconditionFailedException("PRD265");
                }
                
                // -1 marks a new OR pack; on update validateOrPackInfo replaces it with the
                // product ID and the stored pack's timestamp.
                ProductORPack productORPack = new ProductORPack(-1);
                // Sterile is stored as 1 or 0, and a null request value counts as non-sterile.
                productORPack.setSterile((prodType.getSterile() != null && prodType.getSterile() == true)? 1 : 0 );
	           
                // Only pack type 2 sets the pack-content mode and minimum stock level; type 3
                // leaves both at their defaults.
                if (prod.getPackType() == 2) {
                    // only for orPacks allow orPackContentsAllowed setting
                    // check if OR pack content allowed by plant
                    boolean allowPackContents = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ALLOWPACKSASCONTENTS");
                    // With ALLOWPACKSASCONTENTS on for the plant and the request asking for it,
                    // the pack may itself be used as content: mode 2 when sterile, 1 when not. In
                    // every other case the mode is 0.
                    if (allowPackContents && prodType.getAllowOrPackAsPackContent() != null && prodType.getAllowOrPackAsPackContent()) {
                        if (productORPack.getSterile() == 1)
                            prod.setOrPackContentsAllowed(2);
                        else
                    	    prod.setOrPackContentsAllowed(1);
                    }
                    else
                        prod.setOrPackContentsAllowed(0);
                    
                    // The minimum active stock must be 0 to 9999 when sent; a null or 0 both store
                    // 0.
                    if (prodType.getMinActiveStockLevel() != null && (prodType.getMinActiveStockLevel() < 0 || prodType.getMinActiveStockLevel() > 9999)) {
                        throw new RestPreconditionFailedException("PRD266");
                    }
                    productORPack.setMinActiveStockLevel((prodType.getMinActiveStockLevel() != null && prodType.getMinActiveStockLevel() > 0) ? prodType.getMinActiveStockLevel() : 0);
                    
                }
                
                
	           // TO DO check if label layout is assembly label layout
	           if (prodType.getOrPackLabelLayoutCode() == null)
	               throw new RestBadRequestException("PRD244");
	           
	           // The label layout carries only its code here; validateOrPackInfo resolves it and
	           // checks its label type and sterile flag against the pack.
	           LabelLayout assemlyLabelLayout = new LabelLayout();
	           assemlyLabelLayout.setCode(prodType.getOrPackLabelLayoutCode());
	           productORPack.setAssemlyLabelLayout(assemlyLabelLayout);
	           
	           // Sterile packs need both a sterilization process code (PRD245) and an expiration
	           // code (PRD246); non-sterile packs leave both unset.
	           if (productORPack.getSterile() == 1) {
	               // for sterile OR set treatment type and expiration code
	               if (prodType.getSterilizationProcessCode() == null)
	                   throw new RestBadRequestException("PRD245");
	               // set treatment type
	               TreatmentType treatmentType = new TreatmentType();
                   // The treatment type holds only the sterilization process code;
                   // validateOrPackInfo resolves it and requires it to be active.
                   treatmentType.setCode(prodType.getSterilizationProcessCode());
                   productORPack.setTreatmentType(treatmentType);
                   if (prodType.getExpirationCode() == null)
                       throw new RestBadRequestException("PRD246");
                   ExpirationCode expirationCode = new ExpirationCode();
                   expirationCode.setCode(prodType.getExpirationCode());
                   productORPack.setExpirationCode(expirationCode);
                   
	           }
	           
	           // The new OR pack replaces any pack already on the product, so on update every
	           // field must come from the request, which getProductUpdate fills from the stored
	           // pack beforehand.
	           prod.setProductORPack(productORPack);
	           
	        }
	        
	        
        } 
		
	}
		
	
	/**
	 * Gets the product finishing method.
	 * @param prodFm
	 */
	private ProductFinishingMethod getProductFinMethod(ProductFinMethodTypeDTO prodFm)
	{
		// Only the code is copied; the ID, product and DB flag are set by
		// setFinishingMethodsForProcessing or addProductFinishingMethod.
		ProductFinishingMethod fm = new ProductFinishingMethod();
		fm.setCode(prodFm.getCode());
		fm.setWebServiceTransaction(new WebServiceTransaction());
		
		return fm;
	}
	
	/**
	 * Gets the product size.
	 * @param productSizeType
	 * @throws RestBadRequestException 
	 * @throws RestPreconditionFailedException 
	 */
	private ProductSize getProductSize(ProductSizeTypeDTO productSizeType) throws RestBadRequestException, RestPreconditionFailedException
	{
		// The code is required. Fields left out get markers, -1.0 for square meters and -1 for
		// packing amount, which later steps replace with product values; theoretical weight
		// defaults to 0.0.
		ProductSize ps = new ProductSize();
		if(productSizeType.getCode() == null)
		{
			throw new RestBadRequestException("PRD024"); 
		}
		ps.setCode(productSizeType.getCode());
		if(productSizeType.getSpecialSize() != null)
		{
			ps.setSpecialSize(productSizeType.getSpecialSize());
		}
		// SpecialSizeDefined notes whether the request sent a special-size flag, so an unsent flag
		// can be told apart from false.
		ps.setSpecialSizeDefined(productSizeType.getSpecialSize() != null);
		ps.setSquareMeters(-1.0);
		if(productSizeType.getSquareMeters() != null)
			ps.setSquareMeters(productSizeType.getSquareMeters());
		
		if(productSizeType.getPackingAmount() == null)
		{
			ps.setPackingAmount(-1);
		} 
		else
		{
			// A sent packing amount must be 0 to 999999; for example, 1000000 fails with PRD261.
			if(productSizeType.getPackingAmount() < 0 || productSizeType.getPackingAmount() > 999999)
			{
				throw new RestPreconditionFailedException("PRD261"); 
			}
			
			ps.setPackingAmount(productSizeType.getPackingAmount());
		}
		ps.setTheoreticalWeight(0.0);
		if(productSizeType.getTheoreticalWeight() != null)
			ps.setTheoreticalWeight(productSizeType.getTheoreticalWeight());
		
		// A new transaction object is attached, as for finishing methods.
		ps.setWebServiceTransaction(new WebServiceTransaction());
		
		return ps;
	}
	
	/**
	 * sets the product image
	 * @param prodType
	 * @param prod
	 * @throws RestPreconditionFailedException 
	 */
	private void setImage(ProductTypeDTO prodType, Product prod) throws  RestPreconditionFailedException
	{
		// Without an image code nothing changes. Otherwise any lookup failure becomes PRD094, and
		// the Image is set by ID only, without being loaded.
		if(prodType.getImageCode() != null)
		{
			try
			{
				long imageID = HelperService.getIDByCode("IMAGE", "CODE", "IMAGE_ID", prodType.getImageCode());
				Image image = new Image(imageID);
				prod.setImage(image);
			}
			catch(Exception ex)
			{
				throw new RestPreconditionFailedException("PRD094"); 
			}
		}
	}
	
	
	/**
	 * Loads the stored product and overlays only the fields the request sends, so a null field
	 * keeps the stored value. It applies far fewer defaults than getAddProduct, writes the stored
	 * type of merchandise and pack values back into the request DTO when those are missing, and
	 * leaves sizes and finishing methods to their own methods.
	 */
	public Product getProductUpdate(ProductTypeDTO prodType) throws ServerArchipelException, RestWebServicesException
	{
		// The product is loaded by code first; an unknown code fails here with PRD032 from
		// getProduct.
		Product product = getProduct(prodType.getCode());
		if(prodType.getCode() ==null)
		{
			throw new RestBadRequestException("PRD226"); 
		}
		
		if(prodType.getDescription() != null)
		{
			if(prodType.getDescription().length()>30)
			{
				throw new RestPreconditionFailedException("PRD137"); 
			}
			// Descriptions are flagged for update ('U'); hasUpdatedRecord overwrites an entry in
			// the same language, and only when there is none is a new entry appended.
			DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), prodType.getDescription());
			// A match is changed inside the product's own list, so nothing more is needed after a
			// true result.
			boolean isUpdatedExistingOne = hasUpdatedRecord(dob, product.getAllDescriptions());
			
			if(!isUpdatedExistingOne)
			{
				product.addDescription(dob);
			}
		}
		
		if(prodType.getLongDescription() != null)
		{
			if(prodType.getLongDescription().length()>60)
			{
				throw new RestPreconditionFailedException("PRD138"); 
			}
			DescriptionObject dobLong = new DescriptionObject('U', getSession().getCurrentLanguage(), prodType.getLongDescription());
			boolean isUpdatedExistingOne = hasUpdatedRecord(dobLong, product.getAllLongDescriptions());
			if(!isUpdatedExistingOne)
			{
				product.addLongDescription(dobLong);
			}
		}
		
		if(prodType.getShortDescription() != null)
		{
			if(prodType.getShortDescription().length()>6)
			{
				throw new RestPreconditionFailedException("PRD262"); 
			}
			// The short description is stored as sent; the 6-character check above is its only
			// limit.
			product.setShortDescription(prodType.getShortDescription());
		}
		
		// Active changes only when sent, unlike the add path, where it defaults to true.
		if(prodType.getActive() != null)
		{
			product.setActive(prodType.getActive());
		}

		
		if(prodType.getLegacyCode() != null)
		{
			// Same LEGACY_CODE rule as on add: a value of 2 drops the legacy code, any other value
			// stores it after the 12-character check.
			int systemSettingLegacyCode = systemSettingsAndModulesMgr.getIntSettingValue("LEGACY_CODE");
			if(systemSettingLegacyCode!=2) //Don't save legacy code if legacyCode button is disabled
			{
				if(prodType.getLegacyCode().length()>12)
				{
					throw new RestPreconditionFailedException("PRD141"); 
				}
				product.setLegacyProductCode(prodType.getLegacyCode());
			}
		}
		if(prodType.getEANNumber()!=null)
		{
			product.setEANNumber(prodType.getEANNumber());
		}
		if(prodType.getWeight()!=null)
			product.setTheoreticalWeight(prodType.getWeight());
	
		if(prodType.getRegistrationUnitCode() != null)
		{
			RegistrationUnit ru = new RegistrationUnit();
			ru.setCode(prodType.getRegistrationUnitCode());
			product.setRegistrationUnit(ru);
		}
		
		if(prodType.getProductGroupCode() != null)
		{
			ProductGroup pg = new ProductGroup();
			pg.setCode(prodType.getProductGroupCode());
			product.setProductGroup(pg);
		}
		
		// On update the weighing category is optional and is replaced only when sent.
		if(prodType.getWeighingCategoryCode() != null)
		{
			WeighingCategory wc = new WeighingCategory();
			wc.setCode(prodType.getWeighingCategoryCode());
			product.setWeighingCategory(wc);
		}

		// A sent type of 0 is ignored and the stored type stays; processProduct also restores the
		// stored type whenever the two differ.
		if(prodType.getTypeOfMerchandize() != null)
		{
			int typeMerchantize = prodType.getTypeOfMerchandize();
			if(typeMerchantize != 0)
				product.setTypeOfMerchandise(typeMerchantize);
		}
		else
		{
			// A missing type is copied from the stored product into the request, so the
			// type-dependent branches below read the stored value.
			prodType.setTypeOfMerchandize(product.getTypeOfMerchandise());
		}
		
		if(prodType.getColorCode() != null)
		{
			Color color = new Color();
			color.setCode(prodType.getColorCode());
			product.setColor(color);
		}
		
		if(prodType.getFabricCode() != null)
		{
			Fabric fabric = new Fabric();
			fabric.setCode(prodType.getFabricCode());
			product.setFabric(fabric);
		}
		
		if(prodType.getWashingProcessCode() != null)
		{
			WashingProcess wp = new WashingProcess();
			wp.setCode(prodType.getWashingProcessCode());
			product.setWashingProcess(wp);
		}
		
		if(prodType.getSupplierNumber() != null)
		{
			Supplier supplier = new Supplier();
			supplier.setSupplierNumber(prodType.getSupplierNumber());
			product.setSupplier(supplier);
		}
		
		// The Def flags are set only when a value arrives and are never cleared here, so earlier
		// state in the loaded product is kept otherwise.
		if(prodType.getAutoReplacement() != null)
		{
			product.setDefAutoReplacement(prodType.getAutoReplacement() != null);
			product.setAutoReplacement(prodType.getAutoReplacement());
		}
		if(prodType.getMinimumTurnAround() != null)
		{
			product.setDefMinTurnOver(prodType.getMinimumTurnAround() != null);
			product.setMinimumTurnAround(prodType.getMinimumTurnAround());
		}
			
		// Only the single tax group is replaced; the product's tax group list is not rebuilt here,
		// and processProduct resolves whatever that list holds.
		if(prodType.getTaxGroupCode() != null)
		{
			TaxGroup taxGroup = new TaxGroup();
			taxGroup.setCode(prodType.getTaxGroupCode());
			product.setTaxGroup(taxGroup);
		}
		
		// Invoice column and max washes are assigned directly, without the toString and parseInt
		// step the add path uses.
		if(prodType.getInvoiceColumn() != null)
			product.setInvoiceColumn(prodType.getInvoiceColumn());
		if(prodType.getPackingSequence() != null)
			product.setPackingSequence(prodType.getPackingSequence());
		if(prodType.getVolumeUnits() != null)
			product.setVolumeUnits(prodType.getVolumeUnits());
			
		// The exchange method is replaced only when sent; processProduct still checks the result
		// against the type of merchandise.
		if(prodType.getExchangeMethod() != null)
		{
			product.setExchangeMethod(Integer.parseInt(prodType.getExchangeMethod().toString()));
		}

		if(prodType.getFinishingCode() != null)
		{
			FinishingCode fc = new FinishingCode();
			fc.setCode(prodType.getFinishingCode());
			product.setFinishingCode(fc);
		}
		
		if(prodType.getSoilCountMethod() != null)
			product.setSoilCountMethod(Integer.parseInt(prodType.getSoilCountMethod().toString()));

		
		// Type 5 always forces put-up type 1, as on add; for other types a missing put-up type
		// keeps the stored one, with no fallback to the PUTUPTYPE setting.
		if (prodType.getTypeOfMerchandize() != null && prodType.getTypeOfMerchandize() == 5) {
            product.setPutUpType(1);
        }
        else if(prodType.getPutUpType() != null)
		{
			product.setPutUpType(prodType.getPutUpType());
		}

		// Max washes is taken as sent; processProduct checks it against 0 to 999 or zeroes it for
		// types 3 and 4.
		if(prodType.getMaxWashes() != null)
			product.setMaxWashes(prodType.getMaxWashes());
		
		// to do: check recordPassiveStock null for ads
		if (prodType.getTypeOfMerchandize() != null&& prodType.getTypeOfMerchandize() != 5) {
			 // Record passive stock changes only when sent; processProduct then refuses to turn it
			 // off when the stored product already has it on (PRD063).
			 if (prodType.getRecordPassiveStock() != null) {
                 product.setDefRecordPassive(prodType.getRecordPassiveStock() != null);
                 product.setRecordPassiveStock((prodType.getRecordPassiveStock() != null) ? prodType.getRecordPassiveStock() : false);
             }
        }
		
		if(prodType.getOccupancyRelated() != null)
		{
			product.setOccupancyRelated(prodType.getOccupancyRelated());
		}
		if(prodType.getUniquePoolAllowed() != null)
		{
			product.setUniquePoolItem(prodType.getUniquePoolAllowed());
		}
		
		if(prodType.getSizeTypeCode() != null)
		{
			SizeType st = new SizeType();
			st.setCode(prodType.getSizeTypeCode());
			product.setSizeType(st);
		}
		
		// Special size changes only when sent, and types 4 and 5 still force false.
		if(prodType.getSpecialSizeAllowed() != null)
		{
			if(prodType.getTypeOfMerchandize() != null && (prodType.getTypeOfMerchandize() == 4 || prodType.getTypeOfMerchandize() == 5))
				product.setSpecialSize(false);
			else
				product.setSpecialSize(prodType.getSpecialSizeAllowed());
		}
		
		if(prodType.getSquareMeters() != null)
			product.setSquareMeters(prodType.getSquareMeters());     
		
		// The alternative size reservation is applied only when the product's type, after any
		// change above, is 2.
		if(prodType.getAlternativeSizeReservation() != null)
		{
			if (product.getTypeOfMerchandise() == 2)
				product.setAlternativeSizeReservation(prodType.getAlternativeSizeReservation());
		}
		
		// Modification groups are merged for every type 2 product, even when the request sends no
		// group codes; duplicate codes then fail with PRD268.
		if(product.getTypeOfMerchandise() == 2)
		{
			setProductModificationGroups(prodType, product);
		}
		
		
		// ORS decides the allowed pack type range below, as on add.
		boolean hasORS = systemSettingsAndModulesMgr.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.ORS);
		
		// A missing pack type is copied from the stored product into the request before the OR
		// pack block.
		if (prodType.getPackType() == null) {
		    prodType.setPackType(product.getPackType());
		} 
		
		// When an OR pack exists, values missing from the request are refilled from that OR pack,
		// so populateOrProduct can rebuild it without losing stored values.
		if (prodType.getPackType() != null || product.getProductORPack() != null) {
		    // Same pack type range as on add: 0 to 3 with ORS and 0 to 1 without.
		    if (prodType.getPackType() != null) {
    		    if (hasORS && (prodType.getPackType() < 0 || prodType.getPackType() > 3))
    	             throw new RestPreconditionFailedException("PRD243");
    	        else if (!hasORS && (prodType.getPackType() < 0 || prodType.getPackType() > 1))             
    	            throw new RestPreconditionFailedException("PRD264");
    	        
    	        // A missing unique pool flag takes the stored value, so populateOrProduct's check
    	        // for pack types 2 and 3 sees what is stored.
    	        if (prodType.getUniquePoolAllowed() == null) {
    	            prodType.setUniquePoolAllowed(product.isUniquePoolItem());
    	        }
    		}
    		// With a stored OR pack, each missing request value is copied from that pack, so the
    		// fresh pack populateOrProduct builds keeps the stored settings.
    		if (product.getProductORPack() != null) {
    		    // set the other pack parameters from pack product
    		    if (prodType.getPackType() == null)
    		        prodType.setPackType(product.getPackType());
    		    if (prodType.getUniquePoolAllowed() == null)
                    prodType.setUniquePoolAllowed(product.isUniquePoolItem());
    		    // The stored sterile value of 1 becomes true; any other value becomes false.
    		    if (prodType.getSterile() == null)
    		        prodType.setSterile(product.getProductORPack().getSterile() == 1);
    		    // The stored label layout, treatment type and expiration code are loaded first so
    		    // that their codes can be read and copied into the request.
    		    if (prodType.getOrPackLabelLayoutCode() == null && product.getProductORPack().getAssemlyLabelLayout() != null) {
    		        pdLabelLayout.loadInfo(product.getProductORPack().getAssemlyLabelLayout());
                    prodType.setOrPackLabelLayoutCode(product.getProductORPack().getAssemlyLabelLayout().getCode());
    		    }
    		    if (prodType.getSterilizationProcessCode() == null && product.getProductORPack().getTreatmentType() != null) {
    		        pdTreatmentType.loadInfo(product.getProductORPack().getTreatmentType());
    		        prodType.setSterilizationProcessCode(product.getProductORPack().getTreatmentType().getCode());
    		    }
    		    if (prodType.getExpirationCode() == null && product.getProductORPack().getExpirationCode() != null) {
    		        pdExpirationCode.loadInfo(product.getProductORPack().getExpirationCode());
                    prodType.setExpirationCode(product.getProductORPack().getExpirationCode().getCode());
    		    }
    		    // The minimum stock level is copied as stored; populateOrProduct checks its range
    		    // again.
    		    if (prodType.getMinActiveStockLevel() == null)
    		        prodType.setMinActiveStockLevel(product.getProductORPack().getMinActiveStockLevel());
    		    
    		}
		    // Record passive stock is filled from the stored product because populateOrProduct's
		    // lot-number rule for pack type 0 reads it from the request.
		    if (prodType.getRecordPassiveStock() == null)
		        prodType.setRecordPassiveStock(product.isRecordPassiveStock());
		    
            // populateOrProduct now rebuilds the pack settings from the merged request; for pack
            // types 2 and 3 it replaces the stored OR pack object with a new one.
            populateOrProduct(prodType, product);
            
            // Without ORS, the pack flag collapses the same way as on add, using the type of
            // merchandise the request now carries.
            if (!hasORS) {
                if (prodType.getTypeOfMerchandize() == 1|| prodType.getTypeOfMerchandize() == 3) {
                    product.setPack((prodType.getPackType() != null) ? prodType.getPackType() > 0 : false);
                    product.setPackType(product.isPack() ? 1 : 0);
                }
                else {
                    product.setPack(false);
                    product.setPackType(0);
                }
            }
		}
		
		
		// The packing amount changes only when sent and is narrowed to short; processProduct
		// checks its range of 1 to 999 except for types 4 and 5.
		if(prodType.getPackingAmount() != null)
			product.setPackingAmount(prodType.getPackingAmount().shortValue());     
			
		// A missing fulfillment group keeps the stored value. A stored null is loaded as 0 and stays
		// null (-999).
		if(prodType.getFulfillmentGroup() != null)
			product.setFulFillmentGroup(prodType.getFulfillmentGroup());
		else if(product.getFulFillmentGroup() == 0)
			product.setFulFillmentGroup(-999);
		
		// The return grade and ranking are replaced only when sent; processProduct resolves them
		// by code or ranking.
		if(prodType.getReturnGradeCode() != null)
		{
			product.setDefaultQualityGrade(new QualityGrade());
			product.getDefaultQualityGrade().setCode(prodType.getReturnGradeCode());
		}
		if(prodType.getProductRankingCode() != null)
		{
			product.setProductRanking(new ProductRanking());
			product.getProductRanking().setRanking(prodType.getProductRankingCode());
		}
		
	    //default productPDAConfirmationSettings
		boolean isDefaultCONFIRMPRODUCTONPDA = systemSettingsAndModulesMgr.isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(), "CONFIRMPRODUCTONPDA");
		// The PDA confirmation changes only when sent. A sent 1 or 2 becomes 2 for type 5, or is
		// kept only when the setting is used as default; any other value becomes -999, which
		// processProduct rejects with PRD099.
		if(prodType.getConfirmProductOnPDA() != null)
		{
			if((prodType.getConfirmProductOnPDA() == 1 || prodType.getConfirmProductOnPDA() == 2))
			{
			    // Type 5 is read from the request or, when that is null, from the stored product.
			    if((prodType.getTypeOfMerchandize() != null && prodType.getTypeOfMerchandize() == 5) || (prodType.getTypeOfMerchandize()==null && product.getTypeOfMerchandise()==5))
			    {
			    	product.setConfirmProductOnPda(2);
			    }			    
			    else if (isDefaultCONFIRMPRODUCTONPDA) {
					//default
					product.setConfirmProductOnPda(prodType.getConfirmProductOnPDA());
					}
			}
			else 
			{
				product.setConfirmProductOnPda(-999);
			}
		}
		
		// Emblem fields are merged one by one; the request's emblem part does not replace the
		// whole emblem.
		if(prodType.getEmblemSpecification() != null)
		{
			if (prodType.getEmblemSpecification().getEmblemType() != null) 
			{
				// A product without an emblem gets a new one. Each supplied field updates the
				// emblem, and fields not supplied keep their values.
				if (product.getEmblemProduct() == null)
					product.setEmblemProduct(new EmblemProduct());	
				product.getEmblemProduct().setEmblemType(Integer.parseInt(prodType.getEmblemSpecification().getEmblemType().toString()));
			}
			if (prodType.getEmblemSpecification().getTextColorCode() != null) 
			{
				Color color = new Color();
				color.setCode(prodType.getEmblemSpecification().getTextColorCode());
				if (product.getEmblemProduct() == null)
					product.setEmblemProduct(new EmblemProduct());	
				product.getEmblemProduct().setTextColor(color);
			}
			if (prodType.getEmblemSpecification().getBorderColorCode()!= null) 
			{
				Color color = new Color();
				color.setCode(prodType.getEmblemSpecification().getBorderColorCode());
				if (product.getEmblemProduct() == null)
					product.setEmblemProduct(new EmblemProduct());	
				product.getEmblemProduct().setBorderColor(color);
			}
			if (prodType.getEmblemSpecification().getEmblemFontDescription() != null) 
			{
				EmblemFont emblemFont = new EmblemFont();
				emblemFont.setDescription(prodType.getEmblemSpecification().getEmblemFontDescription());
				if (product.getEmblemProduct() == null)
					product.setEmblemProduct(new EmblemProduct());	
				product.getEmblemProduct().setFont(emblemFont);
			}
		}
		// setImage changes the image only when an image code is sent, so a missing code keeps the
		// stored image.
		setImage(prodType, product);
		
		// The same 1-or-2 rule for packing product type as on add.
		if (prodType.getPackingProductType() != null) {
            if (prodType.getPackingProductType() == 1 || prodType.getPackingProductType() == 2) {
                product.setPackingProductType(prodType.getPackingProductType());
            }
            else {
                throw new RestPreconditionFailedException("PRD267");
            }
        }
		
		return product;
	}
	
	/**
	 * sets the modification group for the product
	 * @param prodType
	 * @param product
	 * @throws RestPreconditionFailedException 
	 */
	private void setProductModificationGroups(ProductTypeDTO prodType, Product product) throws  RestPreconditionFailedException
	{
        // Up to three groups are built from the codes for sequence numbers 1, 2 and 3; a null code
        // gives no entry.
        ArrayList<ProductModificationGroup> prodModifGroup = new  ArrayList<>();
        
        ProductModificationGroup pgm1 = getProductModificationGroup(prodType.getModificationGroup1Code(), 1);
        ProductModificationGroup pgm2 = getProductModificationGroup(prodType.getModificationGroup2Code(), 2);
        ProductModificationGroup pgm3 = getProductModificationGroup(prodType.getModificationGroup3Code(), 3);
        
        if(pgm1!=null)
        	prodModifGroup.add(pgm1);
        
        if(pgm2!=null)
        	prodModifGroup.add(pgm2);

        if(pgm3!=null)
        	prodModifGroup.add(pgm3);
        
        // When the product already has groups, each sent code either renames the group stored at
        // that sequence number or adds the new one; without stored groups the new list replaces
        // the old one. Example: stored {1:A} and a request with only group 2 code B gives {1:A,
        // 2:B}.
        if(product.getAllModificationGroups()!=null && !product.getAllModificationGroups().isEmpty())
        {
        	if(prodType.getModificationGroup1Code()!=null)
        	{
        		// getModificationGroup finds the stored group by sequence number; renaming it
        		// keeps its stored ID until processProduct looks the new code up again.
        		ModificationGroup mg = product.getModificationGroup((short) 1);
        		if(mg!=null)
        		{
        			mg.setCode(prodType.getModificationGroup1Code());
        		}
        		else
        		{
        			if(pgm1!=null)
        				product.getAllModificationGroups().add(pgm1);
        		}
        		
        	}
        	
        	if(prodType.getModificationGroup2Code()!=null)
        	{
        		ModificationGroup mg = product.getModificationGroup((short) 2);
        		if(mg!=null)
        		{
        			mg.setCode(prodType.getModificationGroup2Code());
        		}
        		else
        		{
        			if(pgm2!=null)
        				product.getAllModificationGroups().add(pgm2);
        		}
        		
        	}
        	
        	if(prodType.getModificationGroup3Code()!=null)
        	{
        		ModificationGroup mg = product.getModificationGroup((short) 3);
        		if(mg!=null)
        		{
        			mg.setCode(prodType.getModificationGroup3Code());
        		}
        		else
        		{
        			if(pgm3!=null)
        				product.getAllModificationGroups().add(pgm3);
        		}
        	}
        }
        else
        {
        	product.setAllModificationGroups(prodModifGroup);
        }
        
        // A code used twice in the merged list fails with PRD268; for example {1:A, 2:A} is
        // rejected, while {1:A, 2:B} passes.
        if(existsModificationGroupDuplicates(product.getAllModificationGroups()))
        	throw new RestPreconditionFailedException("PRD268");
 	}
	
	/**
	 * Returns true when any code appears more than once. allMatch stops at the first code that
	 * HashSet.add rejects: for [A, B, A], the third add returns false, so the result is true. Two
	 * null codes also count as a duplicate, since a HashSet holds only one null.
	 */
	public boolean existsModificationGroupDuplicates(List<? extends ModificationGroup> modificationGroups)
	{
		Set<String> uniqueCodes = new HashSet<>();
		return !modificationGroups.stream().map(ModificationGroup::getCode).allMatch(code -> uniqueCodes.add(code));
	}
	
	/**
	 * checks if already has a record defined for the description's language.
	 * If it has, then set the new value to the existing record.
	 * @param descObj
	 * @param currentArray
	 * @return
	 */
	public boolean hasUpdatedRecord(DescriptionObject descObj, ArrayList<DescriptionObject> currentArray)
	{
		// Matches on language code and changes the first match in place; entries whose language is
		// null are skipped. A match still flagged for insert ('I') keeps that flag so it is still
		// inserted; any other match becomes 'U'.
		for(DescriptionObject dObj : currentArray)
		{
			if(dObj.getLanguage()!= null && dObj.getLanguage().getCode().equals(descObj.getLanguage().getCode()))
			{
				dObj.setDescription(descObj.getDescription());
				if(dObj.getDbFlag() != 'I')
				{
					dObj.setDbFlag('U');
				}
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * sets the modification group for the given code
	 * @param code modification group code
	 * @param sequenceNr
	 * @return
	 */
	private ProductModificationGroup getProductModificationGroup(String code, int sequenceNr)
	{
		// A null code gives null, so the caller can skip groups the request left out.
		if(code != null)
		{
			ProductModificationGroup prodModGroup = new ProductModificationGroup();
			prodModGroup.setCode(code);
			prodModGroup.setSequenceNumber((short) sequenceNr);
			
			return prodModGroup;
		}
		
		return null;
	}
	
	/**
	 * create new empty description array if not exists
	 * @param product
	 */
	public void createDescriptionArrayIfNotExists(Product product)
	{
		// Only a null list is replaced; an existing list, even an empty one, is kept.
		if (product.getAllDescriptions() == null)
			product.setAllDescriptions(new ArrayList<DescriptionObject>());
	}
	
	/**
	 * create new empty long description array if not exists
	 * @param product
	 */
	public void createLongDescriptionArrayIfNotExists(Product product)
	{
		// Same rule as for descriptions: only a null list gets a new empty list.
		if (product.getAllLongDescriptions() == null)
			product.setAllLongDescriptions(new ArrayList<DescriptionObject>());
	}
	


	/**
	 * validates the product data and creates or stores it in the database
	 * @param prod the product to process
	 * @param addMode
	 * @param updateMode
	 */
	public void processProduct(Product prod, boolean addMode, boolean updateMode) throws RestWebServicesException, ServerArchipelException
	{
		// Settings are read once, for the session's plant, before any checks. prod is the product
		// being written; the local product is the stored copy (empty on add) used for comparisons
		// on update.
		Session session = getSession();
		List<Product> prodResult = new ArrayList<>();
		// Holds GARMENTRENTCOLUMNLINE1 to 5 at indexes 0 to 4; invoice column n is checked at
		// index n-1, and a 0 there means that column has no line.
		int[] lineNoForColumn ={0,0,0,0,0};
		Plant plant = session.getCurrentBusinessUnit().getPlant();
		boolean hasEdiFakt = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.EDIFAKT);
		boolean  useSettlement =getBooleanSettingValue(plant,"SETTLEMENTACTIVE");
		boolean useRentSpecification = getBooleanSettingValue(plant, "RENTSPECIFICATION2");
		//Get line no for every  column  
		for(int i=1;i<=5;i++)
		{
			lineNoForColumn[i-1] = getIntSettingValue(plant,"GARMENTRENTCOLUMNLINE"+i);
		}
        boolean keepLinenStock = getBooleanSettingValue(plant, "KEEP_LINEN_STOCK");
        boolean keepGarmentStock = getBooleanSettingValue(plant, "KEEP_GARMENT_STOCK");
        boolean keepDispStock = getBooleanSettingValue(plant, "KEEP_DISP_STOCK");
        boolean hasMatInterface = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.MATSORTINTERFACE); 
        // Logs whether the plant has the mat sort interface, which decides below whether a type 1
        // product may keep a finishing code.
        ExceptionHandlerServer.addToLogOnly(" plant "  +  plant.getCode() + " has mat interface " +hasMatInterface);
//-----------------------------------------------------------------------------------------------------------------		
		{

			//---------------------------------------------------------------------------------------------
			// load the product from database data
			//---------------------------------------------------------------------------------------------
			String code = prod.getCode();
			// On add, a code that already exists raises a conflict (PRD031); on update, a missing
			// code raises PRD032. On update the result is the stored product used for the
			// comparisons below.
			Product product = getProduct( addMode, updateMode, code);

			//----------------------------------------------------------------
			// load descriptions and long descriptions language id
			//----------------------------------------------------------------
			getAllDescriptions(prod, addMode);

			//---------------------------------------------------------------------------------------------
			// check input data
			//---------------------------------------------------------------------------------------------
			if(prod.getCode().length()>12)
			{
				// Product codes are limited to 12 characters.
				throw(new RestPreconditionFailedException("PRD139")); 
			}
			
			if(addMode)
			{
				// A missing or empty short description defaults to the first six characters of the
				// code; for example, code "TOWELLARGE" gives "TOWELL".
				if(prod.getShortDescription() == null || "".equals(prod.getShortDescription()))
				{
					prod.setShortDescription(prod.getCode().substring(0, Math.min(6, prod.getCode().length())));
				}
				
				// On add the registration unit, product group, color, fabric, washing process,
				// supplier and at least one tax group are all required; on update each may be left
				// out.
				if(prod.getRegistrationUnit() == null)
				{
					throw(new RestPreconditionFailedException("PRD034")); 
				}
				
				if(prod.getProductGroup() == null)
				{
					throw(new RestPreconditionFailedException("PRD036")); 
				}
				// On add the type of merchandise must be 1 to 5; 0 or 6 both fail with PRD042.
				if(prod.getTypeOfMerchandise() <= 0)
				{
					throw(new RestPreconditionFailedException("PRD042")); 
				}
				if(prod.getTypeOfMerchandise() > 5)
				{
					throw(new RestPreconditionFailedException("PRD042")); 
				}
				if(prod.getColor() == null)
				{
					throw(new RestPreconditionFailedException("PRD043")); 
				}
				
				if(prod.getFabric() == null)
				{
					throw(new RestPreconditionFailedException("PRD045")); 
				}
				
				if(prod.getWashingProcess() == null)
				{
					throw(new RestPreconditionFailedException("PRD047")); 
				}
				if(prod.getSupplier() == null)
				{
					throw(new RestPreconditionFailedException("PRD049")); 
				}
				// The tax group list was filled by getAddProduct from the single tax group code,
				// so leaving that code out fails here.
				if(prod.getTaxGroups() == null || prod.getTaxGroups().isEmpty())
				{
					throw(new RestPreconditionFailedException("PRD012")); 
				}
			}
			
			// Checks and resolves the OR pack settings before the other references.
			validateOrPackInfo(prod, addMode);
			
			// EAN numbers are kept only with the EDIFAKT module: -999 becomes 0, values above
			// 99999 fail, and a positive number must not be used by another product. Without the
			// module the number is always reset to 0.
			if(hasEdiFakt)
			{
				if(prod.getEANNumber() == -999L)
				{
					prod.setEANNumber(0);
				}
				if(prod.getEANNumber() > 99999L)
				{
					throw(new RestPreconditionFailedException("PRD227")); 
				}
				
				if(prod.getEANNumber() > 0 && !pdProduct.isEANNumberUnique(prod.getID(), prod.getEANNumber()))
				{
					throw(new RestPreconditionFailedException("PRD033")); 
				}
			}
			else
			{
				prod.setEANNumber(0);
			}
			
			if(prod.getRegistrationUnit() != null)
			{
				try 
				{
					// Code-to-ID lookup; any failure becomes a precondition error with a code for
					// this reference. The same pattern repeats for each reference below.
					long id = HelperService.getIDByCode("REGISTRATIONUNIT", "CODE", "REGISTRATIONUNIT_ID", prod.getRegistrationUnit().getCode());
					prod.getRegistrationUnit().setID(id);
				} 
				catch(Exception ex)
				{
					throw(new RestPreconditionFailedException("PRD035")); 
				}
			}

			if(prod.getProductGroup() != null)
			{
				// pg stays null only when the lookup throws, and the catch then rethrows, so the
				// active check below always has a loaded group.
				ProductGroup pg = null;
				try 
				{
					long id = HelperService.getIDByCode("PRODUCTGROUP", "CODE", "PRODUCTGROUP_ID", prod.getProductGroup().getCode());
					pg = new ProductGroup(id);
					// Loading the group supplies its active flag and its eight turnover groups,
					// which are copied onto the product and replace whatever the product had.
					pdProductGroup.load(pg);
				} 
				catch(Exception ex)
				{
					throw(new RestPreconditionFailedException("PRD015")); 
				}
				
				if(!pg.isActive())
				{
					throw(new RestPreconditionFailedException("PRD037")); 
				}
				
				prod.getProductGroup().setID(pg.getID());
				
				prod.setRentTurnoverGroup(pg.getRentTurnoverGroup());
				prod.setWashTurnoverGroup(pg.getWashTurnoverGroup()); 
				prod.setWashCOGTurnoverGroup(pg.getWashCOGTurnoverGroup());
				prod.setReplacementTurnoverGroup(pg.getReplacementTurnoverGroup());
				prod.setSalesTurnoverGroup(pg.getSalesTurnoverGroup()); 
				prod.setLossTurnoverGroup(pg.getLossTurnoverGroup());
				prod.setAdvanceTurnoverGroup(pg.getAdvanceTurnoverGroup());
				prod.setCorrectionsTurnoverGroup(pg.getCorrectionsTurnoverGroup());
			}

			// check weighing category 
			if(prod.getWeighingCategory() != null)
			{
				WeighingCategory wc = null;
				try 
				{
					long id = HelperService.getIDByCode("WEIGHINGCATEGORY", "CODE", "WEIGHINGCATEGORY_ID", prod.getWeighingCategory().getCode());
					wc = new WeighingCategory(id);
				} 
				catch(Exception ex)
				{
					throw(new RestPreconditionFailedException("PRD039")); 
				}

				// The load runs outside the try, so only the code lookup maps to PRD039; the
				// loaded active flag then decides PRD040.
				pdWeighingCategory.load(wc);
				if(!wc.isActive())
				{
					throw(new RestPreconditionFailedException("PRD040")); 
				}
				
				prod.getWeighingCategory().setID(wc.getID());
			}
			
			// check typeOfMerchandise - dbFlag = UPDATE
			// is not allowed to change the Type of Merchandise
			if(updateMode && prod.getTypeOfMerchandise() != product.getTypeOfMerchandise())
			{
				// On update the stored type of merchandise always wins over the request, so a type
				// can never be changed here.
				prod.setTypeOfMerchandise(product.getTypeOfMerchandise());
			}
			
			// Exchange method 1 is not allowed for type 3, and a value outside 1 to 3 is rejected
			// unless the type is 5. Example: type 3 with method 2 passes, type 3 with method 1
			// fails, and type 5 with 0 passes.
			if((prod.getExchangeMethod() == 1)&&(prod.getTypeOfMerchandise() == 3) ||
					((prod.getExchangeMethod() < 1 || prod.getExchangeMethod() > 3)&&prod.getTypeOfMerchandise()!=5))
			{
				throw(new RestPreconditionFailedException("PRD056")); 
			}
			//// residential services have exchange method by default 1
			if(prod.getTypeOfMerchandise()==5)
			{
				// Type 5 always ends with exchange method 1, whatever the request sent.
				prod.setExchangeMethod(1);
			}
			
			if(prod.getExchangeMethod() < 1)
			{
				if(prod.getTypeOfMerchandise() == 2 || useSettlement == true) 
				{ 
					prod.setExchangeMethod(1);
				}
				else
				{ 
					prod.setExchangeMethod(3);
				}
			}

			// On add a type 2 product must have a finishing code.
			if(addMode && prod.getTypeOfMerchandise() == 2 && prod.getFinishingCode() == null)
			{
				throw(new RestPreconditionFailedException("PRD057")); 
			}

			// The finishing code is kept only for type 2, or for type 1 when the mat sort
			// interface module is present; otherwise it is cleared. An ID already on it (above 0)
			// is reused, and otherwise the code is looked up.
			if(!(prod.getTypeOfMerchandise()==2 || (hasMatInterface && prod.getTypeOfMerchandise()==1)) || prod.getFinishingCode() == null)
			{
				prod.setFinishingCode(null);
			}
			else
			{
				FinishingCode fc = new FinishingCode();
				long id = -1;
				try 
				{
					id = prod.getFinishingCode().getID();
					if (prod.getFinishingCode().getID() <= 0)
					{
						id = HelperService.getIDByCode("FINISHINGCODE", "FINISHINGCODE", "FINISHINGCODE_ID", prod.getFinishingCode().getCode());
						fc.setID(id);
					}
					else
					{
						fc.setID(prod.getFinishingCode().getID());
					}
				} 
				catch(Exception ex)
				{
					throw(new RestPreconditionFailedException("PRD058"));
				}
				
				// The load and the active check run for both reused and looked-up IDs.
				pdFinishingCode.load(fc);
				if(!fc.isActive())
				{
					throw(new RestPreconditionFailedException("PRD059")); 
				}
				
				prod.getFinishingCode().setID(id);
			}

			// Soil count method must be 0 to 3 except for type 5, which is set to 0 here and then
			// to 1 a few steps below.
			if(prod.getTypeOfMerchandise() != 5)
			{
				if(prod.getSoilCountMethod() > 3 || prod.getSoilCountMethod() < 0)
				{
					throw(new RestPreconditionFailedException("PRD060")); 
				}
			}
			else
			{
				//set default soilCountMethod for residential service
				prod.setSoilCountMethod(0);
			}
			
			// Put-up type must be 1 to 5 for every type; getAddProduct's defaults are 1 for type 5
			// and the PUTUPTYPE setting otherwise.
			if(prod.getPutUpType() > 5 || prod.getPutUpType() < 1)
			{
				throw(new RestPreconditionFailedException("PRD061")); 
			}
			
			if(prod.getTypeOfMerchandise() == 5)
			{
				prod.setSoilCountMethod(1);
			}
			
			// Max washes must be 0 to 999, except for types 3 and 4, which are always stored with
			// 0.
			if(prod.getTypeOfMerchandise() != 3 && prod.getTypeOfMerchandise() != 4)
			{
				if(prod.getMaxWashes() < 0 || prod.getMaxWashes() > 999)
				{
					throw(new RestPreconditionFailedException("PRD062")); 
				}
			}
			else
			{
				prod.setMaxWashes(0);
			}
			
			//color 
			if(prod.getColor() != null)
			{
				try 
				{
					long id = HelperService.getIDByCode("COLOR", "CODE", "COLOR_ID", prod.getColor().getCode());
					prod.getColor().setID(id);
				} 
				catch(Exception ex)
				{
					throw(new RestPreconditionFailedException("PRD044")); 
				}
				
				// Types 4 and 5 load the color to check it: type 4 needs a color marked for
				// emblems (PRD069), and type 5 needs a non-zero residential-services value
				// (PRD263).
				if(prod.getTypeOfMerchandise() == 4 || prod.getTypeOfMerchandise() == 5)
				{
					Color color = new Color(prod.getColor().getID());
					pdColor.load(color);
					
					if(prod.getTypeOfMerchandise() == 4 && !color.isUsedForEmblem())
					{
						throw(new RestPreconditionFailedException("PRD069")); 
					}
					if(prod.getTypeOfMerchandise() == 5 && color.getUseForResidentialServices() == 0)
					{
						throw(new RestPreconditionFailedException("PRD263")); 
					}
				}
			}
			
			//fabric
			if(prod.getFabric() != null)
			{
				try 
				{
					long id = HelperService.getIDByCode("FABRIC", "CODE", "FABRIC_ID", prod.getFabric().getCode());
					prod.getFabric().setID(id);
				} 
				catch(Exception ex)
				{
					throw(new RestPreconditionFailedException("PRD046")); 
				}
				
				// Only type 4 requires the fabric to be marked for emblems.
				if(prod.getTypeOfMerchandise() == 4)
				{
					Fabric fabric = new Fabric(prod.getFabric().getID());
					pdFabric.load(fabric);
				
					if(!fabric.isUsedForEmblem())
					{
						throw(new RestPreconditionFailedException("PRD0691")); 
					}
				}
			}
			
			//washing process
			if(prod.getWashingProcess() != null)
			{
				try 
				{
					long id = HelperService.getIDByCode("WASHINGPROCESS", "CODE", "WASHINGPROCESS_ID", prod.getWashingProcess().getCode());
					prod.getWashingProcess().setID(id);
				} 
				catch(Exception ex)
				{
					throw(new RestPreconditionFailedException("PRD048")); 
				}
			}
			
			//supplier
			if(prod.getSupplier() != null)
			{
				try 
				{
					// The supplier is looked up by its number, boxed to Long, not by a code.
					long id = HelperService.getIDByCode("SUPPLIER", "SUPPLIERNUMBER", "SUPPLIER_ID", Long.valueOf(prod.getSupplier().getSupplierNumber()));
					prod.getSupplier().setID(id);
				} 
				catch(Exception ex)
				{
					throw(new RestPreconditionFailedException("PRD050")); 
				}	
			}

			if((prod.getTypeOfMerchandise()) == 1) //add autoReplacement percentage only when TypeofMerchandise = Linens
			{
				// When AUTOREPLACEMENT_PERC is used as default for the plant, the percentage
				// rounded to two places by ABSNumberUtils.round must be at least 0.01 and the raw
				// value at most 99.99; otherwise it is reset to 0.0. This reads the plant from
				// ServerSessionMgr, not from the local session.
				if (systemSettingsAndModulesMgr.isSettingUsedAsDefault(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), "AUTOREPLACEMENT_PERC"))
				{
					if(ABSNumberUtils.round(prod.getAutoReplacement(),2)  < 0.01 || prod.getAutoReplacement() > 99.99)
					{
						throw(new RestPreconditionFailedException("PRD051"));
					}
				}
				else
				{
					prod.setAutoReplacement(0.0);
				}
			}
			else
			{
				prod.setAutoReplacement(0.0);
			}
			
			// Types 4 and 5 always get a minimum turnaround of 0.0. Other types must be at most
			// 99.99 and, when the value was sent, not negative.
			if((prod.getTypeOfMerchandise()) == 4 || (prod.getTypeOfMerchandise()) == 5)
			{
				prod.setMinimumTurnAround(0.0);
			}
			else
			{
				if((prod.isDefMinTurnOver() && prod.getMinimumTurnAround() < 0.0) || prod.getMinimumTurnAround() > 99.99)
				{
					throw(new RestPreconditionFailedException("PRD052")); 
				}
			}
		
			// check tax group 			
			ArrayList<TaxGroup> tgs= new ArrayList<>();
			// Each tax group is resolved by code and loaded. If it names a country it is replaced
			// by the group with that code for that country; otherwise the group itself is reloaded
			// by ID. An empty or null list, or a null first entry, leaves an empty list.
			if(prod.getTaxGroups() != null &&prod.getTaxGroups().size()>0 && prod.getTaxGroups().get(0)!=null)
			{
				for (TaxGroup tg : prod.getTaxGroups()) 
				{
					long id = -1;
					try 
					{
						id = HelperService.getIDByCode("TAXGROUP", "CODE", "TAXGROUP_ID", tg.getCode());
					} 
					catch(Exception ex)
					{
						throw(new RestPreconditionFailedException("PRD013")); 
					}
					tg.setID(id);
							
					pdTaxGroup.load(tg);
					
					long countryID = -1;
					TaxGroup taxGroup = null;
					// The country code must resolve (CUS018) and a group with this code must exist
					// for that country (PRD098).
					if(tg.getCountry() != null && tg.getCountry().getCode() != null && !"".equals(tg.getCountry().getCode()))
					{
						try 
						{
							countryID = HelperService.getIDByCode("COUNTRY", "CODE", "COUNTRY_ID", tg.getCountry().getCode());
						} 
						catch(Exception ex)
						{
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
							throw(new RestPreconditionFailedException("CUS018")); 
						}
	
						taxGroup = pdTaxGroup.getTaxGroupForCode(tg.getCode(), countryID);
						
						if(taxGroup == null)
						{
							throw(new RestPreconditionFailedException("PRD098")); 
						}
					}
					else
					{
						taxGroup = new TaxGroup(id);	
					}
					
					pdTaxGroup.load(taxGroup);
					if(!taxGroup.isActive())
					{
						throw(new RestPreconditionFailedException("PRD014")); 
					}
					
					// The single tax group is overwritten on each pass, so after the loop it is
					// the last group in the list.
					prod.setTaxGroup(taxGroup);	
					tgs.add(taxGroup);					
				}
			}
			
			// The resolved list replaces the original one, so from here on the product holds the
			// country-specific, loaded groups.
			prod.setTaxGroups(tgs);
			// Volume units must be 1 to 999; a product left at a default of 0 would fail here.
			if(prod.getVolumeUnits() < 1 || prod.getVolumeUnits() > 999)
			{
				throw(new RestPreconditionFailedException("PRD055")); 
			}
			// Packing sequence must be 0 to 999999.
			if(prod.getPackingSequence() < 0 || prod.getPackingSequence() > 999999)
			{
				throw(new RestPreconditionFailedException("PRD054")); 
			}
			
			// Without RENTSPECIFICATION2 the invoice column is always cleared. With it, the column
			// must be 0 to 5 and a non-zero column needs a configured line; for example, column 3
			// fails when GARMENTRENTCOLUMNLINE3 is 0.
			if(useRentSpecification == false)
			{
				prod.setInvoiceColumn(0);
			}
			else if((prod.getInvoiceColumn() <0 || prod.getInvoiceColumn() >5) || 
					(prod.getInvoiceColumn() > 0 && lineNoForColumn[prod.getInvoiceColumn()-1]==0))
			{
				throw(new RestPreconditionFailedException("PRD053")); 
				
			}
			// An update may not switch record passive stock off when the stored product has it on
			// and the request explicitly sent false.
			if(updateMode && product.isRecordPassiveStock() && prod.isDefRecordPassive() && !prod.isRecordPassiveStock())
			{
				throw(new RestPreconditionFailedException("PRD063")); 
			}
			
			// When the flag was not sent and is false, the default comes from KEEP_LINEN_STOCK for
			// type 1, KEEP_GARMENT_STOCK for type 2 and KEEP_DISP_STOCK for type 3; types 4 and 5
			// stay false.
			if(!prod.isDefRecordPassive() && prod.isRecordPassiveStock() == false)
			{
				
				if(prod.getTypeOfMerchandise() == 1)
				{
					prod.setRecordPassiveStock(keepLinenStock);
				} 
				else if(prod.getTypeOfMerchandise() == 2)
				{
					prod.setRecordPassiveStock(keepGarmentStock);
				}
				else if(prod.getTypeOfMerchandise() == 3)
				{
					prod.setRecordPassiveStock(keepDispStock);
				}
				else if(prod.getTypeOfMerchandise() == 4)
				{
					prod.setRecordPassiveStock(false);
				}
				else if(prod.getTypeOfMerchandise() == 5)
				{	
					prod.setRecordPassiveStock(false);
				}
			}
			
			// Types 4 and 5 are never occupancy related.
			if(prod.getTypeOfMerchandise() == 4 || prod.getTypeOfMerchandise() == 5)
			{
				prod.setOccupancyRelated(false);
			}
			
			// Types 3, 4 and 5 are never unique pool items.
			if(prod.getTypeOfMerchandise() >= 3 && prod.getTypeOfMerchandise() <= 5)
			{
				prod.setUniquePoolItem(false);
			}
			
			// The size type is resolved when present; the else branch makes it required only on
			// add.
			if(prod.getSizeType() != null)
			{
				try 
				{
					long id = HelperService.getIDByCode("SIZETYPE", "CODE", "SIZETYPE_ID", prod.getSizeType().getCode());
					prod.getSizeType().setID(id);
				} 
				catch(Exception ex)
				{
					throw(new RestPreconditionFailedException("PRD025")); 
				}	
			}
			else if (addMode)//only for ADD mode, sizeType is mandatory, but for UPDATE mode, not
			{
				throw(new RestPreconditionFailedException("PRD0251")); 
			} 
			
			// Types 4 and 5 never allow special sizes, whatever getAddProduct or the request set.
			if(prod.getTypeOfMerchandise() == 4 || prod.getTypeOfMerchandise() == 5)
			{
				prod.setSpecialSize(false);
			}
			// Square meters are cleared for types 2, 4 and 5.
			if (prod.getTypeOfMerchandise() >= 4 && prod.getTypeOfMerchandise() <= 5 || prod.getTypeOfMerchandise() == 2) 
			{
				prod.setSquareMeters(0);
			}
			
			// Resolves the IDs of the first three modification groups; an unknown code fails with
			// PRD064.
			getModificationGroups(prod); 
			
			// When the stored product was a pack and the update turns that off,
			// isProductaPackContent is asked about the stored ID, and a true result fails with
			// PRD065.
			if(updateMode && !prod.isPack() && product.isPack() && pdPackContents.isProductaPackContent(product.getID()))
			{
				throw(new RestPreconditionFailedException("PRD065")); 
			}
			
			// Types 4 and 5 get a packing amount of 1 and a theoretical weight of 0.0; other types
			// need a packing amount of 1 to 999.
			if((prod.getTypeOfMerchandise() == 4) || (prod.getTypeOfMerchandise() == 5))
			{
				prod.setPackingAmount((short)1);
				prod.setTheoreticalWeight(0.0);
			}
			else if(prod.getPackingAmount() < 1 || prod.getPackingAmount() > 999)
			{
				throw(new RestPreconditionFailedException("PRD081")); 
			}
			
			// On add a type 4 product must carry an emblem, and it must also have a type, text
			// color, border color and font.
			if(addMode && prod.getEmblemProduct() == null && prod.getTypeOfMerchandise() == 4)
			{
				throw(new RestPreconditionFailedException("PRD066")); 
			}
			
			if(prod.getEmblemProduct() != null)
			{
				// -1 is what getAddProduct leaves when no emblem type was sent.
				if(addMode && prod.getEmblemProduct().getEmblemType() == -1 && prod.getTypeOfMerchandise() == 4)
				{
					throw(new RestBadRequestException("PRD068")); 
				}
				// After the add-mode check above, a remaining emblem type must be 1, 2 or 3. An
				// update that sends only colors or font for a product without an emblem gets a
				// fresh EmblemProduct whose type was never set, so it must pass this same check.
				if(prod.getEmblemProduct().getEmblemType() != 1 && prod.getEmblemProduct().getEmblemType() != 2 && prod.getEmblemProduct().getEmblemType() != 3)
				{
					throw(new RestPreconditionFailedException("PRD067")); 
				}
				if(addMode && prod.getEmblemProduct().getTextColor() == null && prod.getTypeOfMerchandise() == 4)
				{
					throw(new RestPreconditionFailedException("PRD043")); 
				}
				if(addMode && prod.getEmblemProduct().getBorderColor()== null && prod.getTypeOfMerchandise() == 4)
				{
					throw(new RestPreconditionFailedException("PRD043")); 
				}
				
				if(addMode && prod.getEmblemProduct().getFont()== null && prod.getTypeOfMerchandise() == 4)
				{
					throw(new RestPreconditionFailedException("PRD072")); 
				}
				
				// On update a color that already has an ID (above 0) is reused; otherwise it is
				// looked up by code. Either way it is loaded and must be marked for emblems.
				if(prod.getEmblemProduct().getTextColor() != null)
				{
					Color color = null;
					if(!addMode && prod.getEmblemProduct().getTextColor().getID() > 0)
					{
						color = new Color(prod.getEmblemProduct().getTextColor().getID());
					}
					else
					{
						try 
						{
							long idColor = HelperService.getIDByCode("COLOR", "CODE", "COLOR_ID", prod.getEmblemProduct().getTextColor().getCode());
							color = new Color(idColor);
						} 
						catch(Exception ex)
						{
							throw(new RestPreconditionFailedException("PRD044")); 
						}
					}
					
					pdColor.load(color);
					if(!color.isUsedForEmblem())
					{
						throw(new RestPreconditionFailedException("PRD069")); 
					}
					
					prod.getEmblemProduct().setTextColor(color);
				}
				if(prod.getEmblemProduct().getBorderColor() != null)
				{
					Color color = null;
					if(!addMode && prod.getEmblemProduct().getBorderColor().getID() > 0)
					{
						color = new Color(prod.getEmblemProduct().getBorderColor().getID());
					}
					else
					{
						try 
						{
							long idColor = HelperService.getIDByCode("COLOR", "CODE", "COLOR_ID", prod.getEmblemProduct().getBorderColor().getCode());
							color = new Color(idColor);
						} 
						catch(Exception ex)
						{
							throw(new RestPreconditionFailedException("PRD044")); 
						}
					}
					
					pdColor.load(color);
					if(!color.isUsedForEmblem())
					{
						throw(new RestPreconditionFailedException("PRD069")); 
					}
					prod.getEmblemProduct().setBorderColor(color);
				}
				if(prod.getEmblemProduct().getFont() != null)
				{
					EmblemFont ef = null;
					try 
					{
						// The font is looked up by its description, not by a code, because the
						// request sends a description.
						long id = HelperService.getIDByCode("EMBLEMFONT", "DESCRIPTION", "EMBLEMFONT_ID", prod.getEmblemProduct().getFont().getDescription());
						ef = new EmblemFont(id);
					} 
					catch(Exception ex)
					{
						throw(new RestPreconditionFailedException("PRD070")); 
					}
					
					pdEmblemFont.load(ef);
					if(!ef.isActive())
					{
						throw(new RestPreconditionFailedException("PRD071")); 
					}
					
					prod.getEmblemProduct().setFont(ef);
				}
				
				// The emblem record takes the product's ID.
				prod.getEmblemProduct().setID(prod.getID());
			}

			if(addMode)
			{
					// Sizes and finishing methods are processed only on add; updates leave them to
					// addProductSize, deleteProductSize and the finishing method methods further
					// down.
					setFinishingMethodsForProcessing(prod, product);
				  setSizesForProcessing(prod, product);
			}
			
			// Only a pack may carry pack contents.
			if(!prod.isPack() && prod.getAllPackContents() != null && prod.getAllPackContents().size()>0)
			{
				throw(new RestPreconditionFailedException("PRD082")); 
			}
			
			if(prod.getDefaultQualityGrade() != null)
			{
				try 
				{
					// The return grade is replaced by an object holding the resolved ID and the
					// same code; a failed lookup is logged and then fails with PRD095.
					long id = HelperService.getIDByCode("QUALITYGRADE", "CODE", "QUALITYGRADE_ID", prod.getDefaultQualityGrade().getCode());
					QualityGrade qg = new QualityGrade(id);
					qg.setCode(prod.getDefaultQualityGrade().getCode());
					prod.setDefaultQualityGrade(qg);
				} 
				catch(Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
					throw(new RestPreconditionFailedException("PRD095")); 
				}
			}
			
			if(prod.getProductRanking() != null && prod.getProductRanking().getRanking() != null)
			{
				try 
				{
					// The ranking is looked up by its RANKING value, and the object is replaced
					// the same way.
					long id = HelperService.getIDByCode("PRODUCTRANKING", "RANKING", "PRODUCTRANKING_ID", prod.getProductRanking().getRanking());
					ProductRanking pr = new ProductRanking(id);
					pr.setRanking(prod.getProductRanking().getRanking());
					prod.setProductRanking(pr);
				} 
				catch(Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
					throw(new RestPreconditionFailedException("PRD096")); 
				}
			}
			// With the APPARELINTERFACE module, a set fulfillment group must be 1, 3 or 4; -999
			// skips the check.
			if(prod.getFulFillmentGroup() != -999 && hasModule(ABSModules.APPARELINTERFACE) && prod.getFulFillmentGroup() != 1 && prod.getFulFillmentGroup() != 3 && prod.getFulFillmentGroup() != 4)
			{
				throw(new RestPreconditionFailedException("PRD097")); 
			}
			// -999 is the marker both build methods set for an unaccepted PDA confirmation value.
			if(prod.getConfirmProductOnPda()==-999)
			{
				throw(new RestPreconditionFailedException("PRD099")); 
				
			}
			//set default quality grade by material Type
			if(addMode)
			{
				// On add without a return grade, types 1, 2 and 5 get
				// getQualityGradeForHighPriority(false, false) and types 3 and 4 get (true,
				// false). A failure is logged only and leaves the grade null.
				if(prod.getDefaultQualityGrade()==null)
				{
					//set default quality grade for residential service
		 			if(prod.getTypeOfMerchandise()==5)
					{
						try
						{
							prod.setDefaultQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(false, false));
						} 
						catch(Exception ex)
						{
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
						}
					}
                    if (prod.getTypeOfMerchandise() == 1 || prod.getTypeOfMerchandise() == 2) {
                        try {
                            prod.setDefaultQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(false, false));
                        }
                        catch (Exception ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                        }
                    }
                    if (prod.getTypeOfMerchandise() == 3 || prod.getTypeOfMerchandise() == 4) {
                        try {
                            prod.setDefaultQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(true, false));
                        }
                        catch (Exception ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                        }
                    }
				}	
			}
			
			//---------------------------------------------------------------------------------------------
			// do DB changes
			//---------------------------------------------------------------------------------------------
			if (addMode)
			{
				// The product is created only after every check has passed, so a failed check
				// writes nothing.
				pdProduct.create(prod);
			}

			if (updateMode)
			{
			    // The stored timestamp is copied onto prod before store.
			    prod.setTimestamp(product.getTimestamp()); 
			    
			    //set parentProduct from DB to avoid modifying it with null
			    prod.setParentProduct(product.getParentProduct());
			    
				pdProduct.store(prod);
			}
			
			// The code is blanked on the in-memory product after the write.
			prod.setCode("");
			prodResult.add(prod);
			
		}

		
	}	
	
	
	/**
	 * Runs only with ORS, an OR pack and pack type 2 or 3. On update a new pack (ID below 1) takes
	 * the product ID and the stored pack's timestamp. The label layout must resolve, its label
	 * type must be 4 for pack type 2 or 7 for type 3, and its sterile flag must match the pack's.
	 * Sterile packs then resolve the treatment type and expiration code.
	 */
	private void validateOrPackInfo(Product prod, boolean addMode) throws RestPreconditionFailedException, ServerArchipelException{
		
		boolean hasORS = systemSettingsAndModulesMgr.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.ORS);
		
		if(hasORS && prod.getProductORPack()!= null && (prod.getPackType()== 2 || prod.getPackType()== 3)){
			
			// On update the pack built by populateOrProduct still has ID -1, so it takes the
			// product's ID to match the stored pack.
			if(!addMode && prod.getProductORPack().getID() < 1){
				prod.getProductORPack().setID(prod.getID());
				// get timestamp of the existing ORPack (required for doing DB changes) 
				ProductORPack temp = new ProductORPack(prod.getID());
				try {
					pdProductORPack.loadInfo(temp);
				} catch (Exception e) {
				}
				prod.getProductORPack().setTimestamp(temp.getTimestamp());
			}
			
			try {
                // The assembly label layout must resolve (PRD247) and is then loaded for its label
                // type and sterile flag.
                long id = HelperService.getIDByCode("LABELLAYOUT", "CODE", "LABELLAYOUT_ID", prod.getProductORPack().getAssemlyLabelLayout().getCode());
                prod.getProductORPack().getAssemlyLabelLayout().setID(id);
            } catch (Exception ex) {
                throw new RestPreconditionFailedException("PRD247");
            }
			
			pdLabelLayout.load(prod.getProductORPack().getAssemlyLabelLayout());
			// Pack type 2 needs label type 4 (PRD248) and pack type 3 needs label type 7 (PRD249).
			if ( prod.getPackType() == 2) {
			    if (prod.getProductORPack().getAssemlyLabelLayout().getLabelType() != 4)
			        throw new RestPreconditionFailedException("PRD248");
			}
			else if (prod.getPackType() == 3) {
                if (prod.getProductORPack().getAssemlyLabelLayout().getLabelType() != 7)
                    throw new RestPreconditionFailedException("PRD249");
            }
			
			// The pack and its label must agree: a non-sterile pack with a sterile label fails
			// with PRD250, and a sterile pack with a non-sterile label fails with PRD251.
			if(prod.getProductORPack().getSterile() == 0 && prod.getProductORPack().getAssemlyLabelLayout().isSterile())
	            throw new RestPreconditionFailedException("PRD250");
			else if (prod.getProductORPack().getSterile() == 1 && !prod.getProductORPack().getAssemlyLabelLayout().isSterile())
	            throw new RestPreconditionFailedException("PRD251");
	        else if (prod.getProductORPack().getSterile() == 1) {
	            // verify sterilization process code and expiration code
	            if(addMode || !ABSStringUtils.isEmpty(prod.getProductORPack().getTreatmentType().getCode())) {
	                // On add the treatment type is always resolved; on update only when its code
	                // is not empty. It must resolve (PRD252) and be active (PRD253).
	                try {
	                    long id = HelperService.getIDByCode("TREATMENTTYPE", "CODE", "TREATMENTTYPE_ID", prod.getProductORPack().getTreatmentType().getCode());
	                    prod.getProductORPack().getTreatmentType().setID(id);
	                } catch (Exception ex) {
	                    throw new RestPreconditionFailedException("PRD252");
	                }
	                
	                pdTreatmentType.load(prod.getProductORPack().getTreatmentType());
	                
	                if(!prod.getProductORPack().getTreatmentType().isActive()) {
	                    throw new RestPreconditionFailedException("PRD253");
	                }
	            }
	            
	            // The same add-or-non-empty rule applies to the expiration code, which must
	            // resolve (PRD254) but is not checked for being active.
	            if(addMode || !ABSStringUtils.isEmpty(prod.getProductORPack().getExpirationCode().getCode())) {
	                try {
	                    long id = HelperService.getIDByCode("EXPIRATIONCODE", "CODE", "EXPIRATIONCODE_ID", prod.getProductORPack().getExpirationCode().getCode());
	                    prod.getProductORPack().getExpirationCode().setID(id);
	                } catch (Exception ex) {
	                    throw new RestPreconditionFailedException("PRD254");
	                }
	            }
	        }
		
		
		}
		
	}
	
	/**
	 * Prepares each request size for insert: resolves its size definition, rejects codes already
	 * on product, numbers it after the stored maximum and replaces the -1 markers. An empty or
	 * null list does nothing.
	 */
	private void setSizesForProcessing(Product prod, Product product) throws RestWebServicesException, ServerArchipelException {
		if(prod.getAllProductSizes()==null || prod.getAllProductSizes().isEmpty())
		{
			
		}
		else
		{
			// Starts at 0 when the maximum lookup fails, so the first new size gets 1.
			int seqMax = 0;
			try 
			{
				ProductSize ps = new ProductSize();
				ps.setProduct(prod);
				seqMax = pdProductSize.getMaxSequenceNumber(ps);
			} 
			catch (Exception ex) 
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
	
			// With AMMCUSTOM, every stored size of the product is set inactive before the new ones
			// are added.
			setAllProductSizesToInactiveForAMMCustom(prod);
			for (ProductSize prodSize : prod.getAllProductSizes()) 
			{
				if(prodSize.getCode() == null)
				{
					throw(new RestBadRequestException("PRD024")); 
				}
				long id = -1;
				try 
				{
					// The size code must resolve in SIZEDEFINITION, and that ID becomes the
					// product size's ID.
					id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", prodSize.getCode());
				} 
				catch(Exception ex)
				{
					throw(new RestPreconditionFailedException("PRD024")); 
				}
	
				SizeDefinition sd = new SizeDefinition(id);
				pdSizeDefinition.load(sd);
	
				// Type 4 accepts only size definitions marked for emblems.
				if(!sd.isUsedForEmblem() && prod.getTypeOfMerchandise() == 4)
				{
					throw(new RestPreconditionFailedException("PRD077")); 
				}
				
				// A code already among product's sizes fails with PRD078; a null product skips
				// this check.
				ProductSize productSize = isProdSizeDefined(product, sd.getCode());
				if (productSize != null)
				{
					throw(new RestPreconditionFailedException("PRD078")); 
				}

				prodSize.setProduct(prod);
				
				prodSize.setID(id);
				prodSize.setDbFlag('I');
				
				// Sequence numbers continue from the stored maximum: with a maximum of 4 and two
				// new sizes, they get 5 and 6.
				seqMax++;
				prodSize.setSequenceNumber((short)seqMax);
				
				// A -1 packing amount inherits the product's packing amount; any other value must
				// be 0 to 999999.
				if(prodSize.getPackingAmount() == -1)
				{
					prodSize.setPackingAmount(prod.getPackingAmount());
				} 
				else if(prodSize.getPackingAmount() < 0 || prodSize.getPackingAmount() > 999999)
				{
					throw(new RestPreconditionFailedException("PRD261")); 
				}
				// Square meters still at -1 become 0.
				if(prodSize.getSquareMeters() == -1)
				{
					prodSize.setSquareMeters(0);
				}
	
				// Every processed size is stored as active.
				prodSize.setActive(true);
				
				// When the product does not allow special sizes, a size in its own list with the
				// same code and a different special flag fails with PRD080.
				if(!prod.isSpecialSize() && isChangedSpecialProdSize(prod,prodSize.getCode(),prod.isSpecialSize()))
				{
					throw(new RestPreconditionFailedException("PRD080")); 
				}
				if(prod.getTypeOfMerchandise() == 4 || prod.getTypeOfMerchandise() == 5)
				{
					prodSize.setTheoreticalWeight(0.0);
				}
			}
		}
		
	}

	/**
	 * For type 4 the list may be empty but not null, and sizes must be present; every other type
	 * needs at least one finishing method. Each method is resolved, must be active, must not
	 * already be on the stored product when marked new, and is flagged for insert.
	 */
	private void setFinishingMethodsForProcessing(Product prod, Product product) throws  RestPreconditionFailedException, ServerArchipelException
	{
		// The checks are ordered: a null list for type 4 fails first with PRD074, then missing
		// sizes for type 4 with PRD076, then an empty list for any other type with PRD201.
		if(prod.getAllProductFinishingMethods()==null && prod.getTypeOfMerchandise() == 4)
		{
			throw(new RestPreconditionFailedException("PRD074")); 
		}
		else if ((prod.getAllProductSizes()==null || prod.getAllProductSizes().isEmpty()) && prod.getTypeOfMerchandise() == 4)
		{
			throw(new RestPreconditionFailedException("PRD076")); 
		}
		else if(prod.getAllProductFinishingMethods()==null || prod.getAllProductFinishingMethods().isEmpty())
		{
			if(prod.getTypeOfMerchandise() != 4)
			{
				throw(new RestPreconditionFailedException("PRD201")); 
			}
		}
		else
		{
			// The raw iterator is cast back to ProductFinishingMethod on each step.
			Iterator listFM = prod.getAllProductFinishingMethods().iterator();
			while(listFM.hasNext())
			{
				ProductFinishingMethod fm = (ProductFinishingMethod) listFM.next();
				ProductFinishingMethod prodFM = fm;
				
				if(prodFM.getCode()==null)
				{
					throw(new RestPreconditionFailedException("PRD029")); 
				}
				long id = -1;
				try 
				{
					id = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", prodFM.getCode());
				} 
				catch(Exception ex)
				{
					throw(new RestPreconditionFailedException("PRD029")); 
				}
				
				FinishingMethod finishingMethod = new FinishingMethod(id);
				pdFinishingMethod.load(finishingMethod);
				
				// An inactive finishing method fails with PRD073.
				if(!finishingMethod.isActive())
				{
					throw(new RestPreconditionFailedException("PRD073")); 
				}	
				
			   // The duplicate check needs the transaction that getProductFinMethod attaches; only
			   // the TRANSACTIONTYPE_NEW type is checked against the stored methods.
			   if(prodFM.getWebServiceTransaction() != null)
				{
					boolean isDefined = isFMDefined(product, prodFM.getCode());
					
					if(prodFM.getWebServiceTransaction().getWebservicetype().equals("TRANSACTIONTYPE_NEW") && isDefined)
					{
						throw(new RestPreconditionFailedException("PRD075")); 
					}
					
					prodFM.setDbFlag('I');
				} 
				
				// The ID is the finishing method's ID, and the product link is set for the later
				// insert.
				prodFM.setID(id);
				prodFM.setProduct(prod);
			}
		}
	}	
	
	/** resolves the id of every product modification group */
	private void getModificationGroups(Product prod) throws RestPreconditionFailedException  
	{
		// Positions 0, 1 and 2 cover the three groups setProductModificationGroups can build.
		getModificationGroups(prod, 0);
		getModificationGroups(prod, 1);
		getModificationGroups(prod, 2);
	}
	
	/**
	 * Order matters: language IDs are resolved first, then each list fills the other, and only
	 * then are the add defaults applied.
	 */
	private void getAllDescriptions(Product prod, boolean addMode) throws RestPreconditionFailedException
	{
		setDescriptionLanguage(prod);
		setLongDescriptionLanguage(prod);
		
		// Long descriptions are filled from descriptions first, then descriptions from long
		// descriptions, so both lists end up with the same languages in the same order.
		setDescriptionObjectForInsert(prod);
		setAllDescriptionObjectForInsert(prod);
		
		// if all descriptions are set to null, the description is set by default to the code value 
		if(addMode)
		{
			// On add, a missing or empty description in the session language defaults to the code.
			if(prod.getDescription(getSession().getCurrentLanguage()) == null || (prod.getDescription(getSession().getCurrentLanguage()) != null && 
					("".equals(prod.getDescription(getSession().getCurrentLanguage()).getDescription()) || prod.getDescription(getSession().getCurrentLanguage()).getDescription() == null)))
			{
				DescriptionObject dob = new DescriptionObject('I', getSession().getCurrentLanguage(), prod.getCode());
				if(prod.getAllDescriptions() == null || prod.getAllDescriptions().isEmpty())
				{
					ArrayList<DescriptionObject> descr = new ArrayList<>();
					descr.add(dob);
					prod.setAllDescriptions(descr);
				} 
				else
				{
					prod.getAllDescriptions().add(dob);
				}
			}
			// Then a missing or empty long description in the session language defaults to the
			// description text, which may be the code set just above.
			if(prod.getLongDescription(getSession().getCurrentLanguage()) == null || (prod.getLongDescription(getSession().getCurrentLanguage()) != null && 
					("".equals(prod.getLongDescription(getSession().getCurrentLanguage()).getDescription()) || prod.getLongDescription(getSession().getCurrentLanguage()).getDescription() == null)))
			{
				DescriptionObject dobLong = new DescriptionObject('I', getSession().getCurrentLanguage(), prod.getDescription(getSession().getCurrentLanguage()).getDescription());
				if(prod.getAllLongDescriptions() == null || prod.getAllLongDescriptions().isEmpty())
				{
					ArrayList<DescriptionObject> descrLong = new ArrayList<>();
					descrLong.add(dobLong);
					prod.setAllLongDescriptions(descrLong);
				}
				else
				{
					prod.getAllLongDescriptions().add(dobLong);
				}
			}
		}
	}
	
	/**
	 * it verifies that long description size and description size are identical
	 * it fills up the array holding descriptions from long descriptions array
	 * @param prod
	 */
	private void setAllDescriptionObjectForInsert(Product prod) 
	{
		// Walks the long descriptions by index. Where the descriptions have no entry at that index
		// or a different language, a description with the code as text is inserted there. Example:
		// descriptions [EN] and long descriptions [EN, DE] give descriptions [EN, DE with the
		// code].
		if(prod.getAllLongDescriptions() != null)
		{
			for(int i=0; i<prod.getAllLongDescriptions().size(); i++)
			{
				if( prod.getAllDescriptions() == null || i>=prod.getAllDescriptions().size() || 
						prod.getAllLongDescriptions().get(i).getLanguage().getID() != prod.getAllDescriptions().get(i).getLanguage().getID())
				{
					if(prod.getAllDescriptions() == null)
					{
						prod.setAllDescriptions(new ArrayList<DescriptionObject>());
					}
					DescriptionObject newDescObj = new DescriptionObject('I', 
							prod.getAllLongDescriptions().get(i).getLanguage(), prod.getCode());
					prod.getAllDescriptions().add(i, newDescObj);
				}
			}
		}
	}
	
	/**
	 * it verifies that long description size and description size are identical
	 * it fills up the array holding long descriptions from descriptions array
	 * @param prod
	 */
	private void setDescriptionObjectForInsert(Product prod) 
	{
		// The mirror of the method above: an inserted long description copies the description's
		// language and text. Example: descriptions [EN "Towel"] and no long descriptions give long
		// descriptions [EN "Towel"].
		if(prod.getAllDescriptions() != null)
		{
			for(int i=0; i<prod.getAllDescriptions().size(); i++)
			{
				if( prod.getAllLongDescriptions() == null || i>=prod.getAllLongDescriptions().size() || 
						prod.getAllDescriptions().get(i).getLanguage().getID() != prod.getAllLongDescriptions().get(i).getLanguage().getID() )
				{
					if(prod.getAllLongDescriptions() == null)
					{
						prod.setAllLongDescriptions(new ArrayList<DescriptionObject>());
					}
					
					DescriptionObject newDescObj = new DescriptionObject('I', 
							prod.getAllDescriptions().get(i).getLanguage(), prod.getAllDescriptions().get(i).getDescription());
					prod.getAllLongDescriptions().add(i, newDescObj);
				}
			}
		}
	}
	
	/** resolves the language ids of the long descriptions */ 
	
	private void setLongDescriptionLanguage(Product prod) throws RestPreconditionFailedException
	{
		if(prod.getAllLongDescriptions() != null && !prod.getAllLongDescriptions().isEmpty())
		{
			for (DescriptionObject descObj : prod.getAllLongDescriptions())
			{
				// Only languages not yet resolved (ID 0 or less) are looked up by code in
				// LANGUAGES; entries without a language are skipped, and any lookup failure
				// becomes CUS019.
				if(descObj.getLanguage() != null && descObj.getLanguage().getID() <= 0)
				{
					try 
					{
						long id = HelperService.getIDByCode("LANGUAGES", "CODE", "LANGUAGE_ID", descObj.getLanguage().getCode());
						descObj.getLanguage().setID(id);
					} 
					catch(Exception ex)
					{
						throw(new RestPreconditionFailedException("CUS019")); 
					}
				}
			}
		}
	}
	
	private void setDescriptionLanguage(Product prod) throws RestPreconditionFailedException
	{
		// Same resolution for the short descriptions, with the same CUS019 failure.
		if(prod.getAllDescriptions() !=null && !prod.getAllDescriptions().isEmpty())
		{
			for (DescriptionObject descObj : prod.getAllDescriptions()) 
			{
				if(descObj.getLanguage() != null && descObj.getLanguage().getID() <= 0)
				{
					try 
					{
						long id = HelperService.getIDByCode("LANGUAGES", "CODE", "LANGUAGE_ID", descObj.getLanguage().getCode());
						descObj.getLanguage().setID(id);
					} 
					catch(Exception ex)
					{
						throw(new RestPreconditionFailedException("CUS019")); 
					}
				}
			}
		}
	}
	
	/**
	 * Always returns a Product. A failed lookup is logged; on update it fails with PRD032, on add
	 * the empty product is returned. A lookup that succeeds on add gives a positive ID and fails
	 * with PRD031.
	 */
	private Product getProduct(boolean addMode, boolean updateMode, String code) throws  RestPreconditionFailedException, RestConflictException
	{
		Product product = new Product();
		try 
		{
			long pID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", code);
			product.setID(pID);
			pdProduct.load(product);
		} 
		catch (Exception ex) 
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			if(updateMode)
			{
				throw(new RestPreconditionFailedException("PRD032")); 
			}
		}

		if(addMode && product.getID() > 0)
		{
			throw(new RestConflictException("PRD031")); 
		}
		return product;
	}
	

	/**
	 * @param settingName setting name
	 * @return
	 * @throws ServerArchipelException 
	 */
	public boolean getBooleanSettingValue(String settingName) throws ServerArchipelException
	{
		// Reads the plant from ServerSessionMgr's current session and uses the plant overload, so
		// a failure also gives false.
		return getBooleanSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
	}

	/**
	 * @param plant
	 * @param settingName
	 * @return
	 */
	public boolean getBooleanSettingValue(Plant plant, String settingName)
	{
		try 
		{
			// A failure reading the setting is logged and the setting counts as false.
			return systemSettingsAndModulesMgr.getBooleanSettingValue(plant, settingName);
		} 
		catch (ServerArchipelException ex) 
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error system setting  " + ex.getMessage());
		}
		
		return false;
	}

	/**
	 * Returns value of string setting.
	 *
	 * @param settingName setting name
	 * @return Setting value, or an empty string if the setting could not be read.
	 */
	public String getStringSettingValue(Plant plant, String settingName)
	{
		try 
		{
			// A failure reading the setting is logged and an empty string is returned instead.
			return systemSettingsAndModulesMgr.getStringSettingValue(plant, settingName);
		} 
		catch (ServerArchipelException ex) 
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error system setting  " + ex.getMessage());
		}
		
		return "";
	}

	public int getIntSettingValue(Plant plant, String settingName) throws ServerArchipelException
	{
		// The manager comes from Main.getBean rather than the field, and its exceptions are passed
		// on rather than turned into a default.
		return Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(plant, settingName);
	}
	
	
	/**
	 * @param prod
	 * @param i
	 * @throws RestPreconditionFailedException 
	 */
	private void getModificationGroups(Product prod, int i) throws RestPreconditionFailedException 
	{
		// Resolves the ID of the group at index i in place; an index past the end of the list, or
		// a null entry, is skipped.
		if(prod.getAllModificationGroups()!=null) 
		{
			if(i < prod.getAllModificationGroups().size() && prod.getAllModificationGroups().get(i) != null)
			{
				ProductModificationGroup mg = prod.getAllModificationGroups().get(i);
				try 
				{
					long id = HelperService.getIDByCode("MODIFICATIONGROUP", "CODE", "MODIFICATIONGROUP_ID", mg.getCode());
					mg.setID(id);
					prod.getAllModificationGroups().set(i, mg);
				} 
				catch(Exception ex)
				{
					throw(new RestPreconditionFailedException("PRD064")); 
				}
			}
		} 
	}

	private void setAllProductSizesToInactiveForAMMCustom(Product prod)
	{
		// Does nothing without AMMCUSTOM; a failure to deactivate is logged only, so the calling
		// add goes on.
		if(!hasModule(ABSModules.AMMCUSTOM))
		{
			return;
		}
		
		try
		{
			pdProductSize.setAllProductSizesToInactive(prod.getID());
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error while setting all productsize-s to inactive" + ex.getMessage());
		}
	}
	
	/**
	 * Linear search by size code; a null product or an empty list gives null.
	 */
	private ProductSize isProdSizeDefined(Product prod, String code)
	{
		if(prod == null)
			return null;
		
		List list = prod.getAllProductSizes();
		if(list != null && !list.isEmpty())
		{
			Iterator it = list.iterator();
			while(it.hasNext())
			{
				ProductSize ps = (ProductSize) it.next();
				if(ps.getCode().equals(code))
					return ps;
			}
		}
		else
		{
			return null;
		}
		
		return null;
	}
	
	/**
	 * Linear search of the product's finishing methods by code; an empty or null list gives false.
	 */
	private boolean isFMDefined(Product prod, String code)
	{
		List list = prod.getAllProductFinishingMethods();
		if(list != null && !list.isEmpty())
		{
			Iterator it = list.iterator();
			while(it.hasNext())
			{
				ProductFinishingMethod pfm = (ProductFinishingMethod) it.next();
				if(pfm.getCode().equals(code))
					return true;
			}
		}
		else
		{
			return false;
		}
		
		return false;
	}
	
	/**
	 * True when a size with this code has a special flag different from isSpecialSize; a null
	 * product or empty list gives false.
	 */
	private boolean isChangedSpecialProdSize(Product prod, String code, boolean isSpecialSize)
	{
		if(prod == null)
			return false;
		
		List list = prod.getAllProductSizes();
		if(list != null && !list.isEmpty())
		{
			Iterator it = list.iterator();
			while(it.hasNext())
			{
				ProductSize ps = (ProductSize) it.next();
				if(ps.getCode().equals(code) && ps.isSpecialSize() != isSpecialSize)
					return true;
			}
		}
		else
		{
			return false;
		}
		
		return false;
	}

	
	/**
	 * verifies if the plant has the given module
	 * @param module
	 * @return
	 */
	public boolean hasModule(ABSModules module) 
	{
		// A module check without a plant, unlike the hasModuleForPlant calls used elsewhere in
		// this class.
		return Main.getBean(SystemSettingsAndModulesMgr.class).hasModule(module);
	}
	

	/**
	 * @param prod
	 * @param fmCode
	 * @param sizeCode
	 * @param prodCode
	 * @return
	 */
	private boolean isProdSizeFmDefined(Product prod, String fmCode, String sizeCode, String prodCode)
	{
		// A pack content matches only when its finishing method, size definition and content
		// product codes all equal the given ones.
		if(prod == null)
			return false;
		
		List list = prod.getAllPackContents();
		if(list != null && !list.isEmpty())
		{
			Iterator it = list.iterator();
			while(it.hasNext())
			{
				PackContents pc = (PackContents) it.next();
				if(pc.getFinishingMethod().getCode().equals(fmCode) && 
					pc.getSizeDefinition().getCode().equals(sizeCode) &&
					pc.getProduct().getCode().equals(prodCode))
					return true;
			}
		}
		else
		{
			return false;
		}
		
		return false;
	}


	/**
	 * adds pack contents
	 * @param request
	 * @return
	 * @throws RestWebServicesException
	 * @throws ServerArchipelException
	 */
	public GatewayResponseDTO addPackContents(PackContentsTypeDTO request) throws RestWebServicesException, ServerArchipelException
	{
		GatewayResponseDTO response = new GatewayResponseDTO();
		// The request is converted first, so missing codes fail before any database access.
		PackContents pc = getPackContentsFromRequest(request);
		
		// The pack product is loaded with its current contents, which the duplicate checks read.
		Product packProduct = getLoadedProduct(request);

		processAddPackContents(packProduct, pc);
		
		response.setErrorCode("OK");
		return response;
	}
	

	/**
	 * builds the pack contents from the request
	 *  
	 * @param request
	 * @return
	 * @throws RestWebServicesException 
	 */
	private PackContents getPackContentsFromRequest(PackContentsTypeDTO request) throws RestWebServicesException
	{
		// All four codes are required, each with its own bad-request code.
		if(request.getProductCode() == null)
		{
			throw(new RestBadRequestException("PRD032")); 
		}
		
		if(request.getContentsProductCode() == null)
		{
			throw(new RestBadRequestException("PRD202")); 
		}
		
		if(request.getContentsSizeCode() == null)
		{
			throw(new RestBadRequestException("PRD203")); 
		}
		
		if(request.getContentsFinMethodCode() == null)
		{
			throw(new RestBadRequestException("PRD204")); 
		}
		
		// Each part carries only its code; processAddPackContents replaces the product with the
		// loaded one and resolves the size and finishing method IDs.
		PackContents pc = new PackContents();
		pc.setProduct(new Product());
		pc.getProduct().setCode(request.getContentsProductCode());
		
		pc.setFinishingMethod(new FinishingMethod());
		pc.getFinishingMethod().setCode(request.getContentsFinMethodCode());
		
		pc.setSizeDefinition(new SizeDefinition());
		pc.getSizeDefinition().setCode(request.getContentsSizeCode());
		
		pc.setLocation(request.getLocation());
		pc.setRemark(request.getRemark());
		
		// Quantity defaults to 1; processAddPackContents rejects 0 or less with PRD090.
		if(request.getQuantity() != null)
		{
			pc.setAmount(Integer.parseInt(request.getQuantity().toString()));
		}
		else
		{
			pc.setAmount(1);
		}
		
		return pc;
	}
	
	
	/** Gets the loaded product
	 * @param request
	 * @return
	 * @throws ServerArchipelException
	 * @throws RestPreconditionFailedException 
	 */
	private Product getLoadedProduct(PackContentsTypeDTO request) throws RestPreconditionFailedException, ServerArchipelException
	{
		// Any lookup failure becomes PRD032; the load runs outside the try, so its errors pass
		// through unchanged.
		Product product = null;
		
		try 
		{
			long id = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", request.getProductCode());
			product = new Product(id);
		}
		catch(Exception e)
		{
			throw(new RestPreconditionFailedException("PRD032")); 
		}
		
		pdProduct.load(product);
		
		return product;
	}
	
	
	/**
	 * modifies a pack contents (existing only)
	 * @param request
	 * @return
	 * @throws RestWebServicesException
	 * @throws ServerArchipelException
	 */
	public GatewayResponseDTO modifypackContents(PackContentsTypeDTO request) throws RestWebServicesException, ServerArchipelException
	{
		// Edits an existing pack content in place: the pack and content product codes are
		// required, and every other field changes only when sent.
		GatewayResponseDTO response = new GatewayResponseDTO();
		
		
		if(request.getProductCode() == null)
		{
			throw(new RestBadRequestException("PRD032")); 
		}
		
		if(request.getContentsProductCode() == null)
		{
			throw(new RestBadRequestException("PRD202")); 
		}
		

		Product packProduct = getLoadedProduct(request);
		
		PackContents pc = null;
		// The entry is found by content product code alone; the first match is edited.
		for(PackContents packContent : packProduct.getAllPackContents())
		{
			if (packContent.getProduct().getCode().equals(request.getContentsProductCode()))
			{
				pc = packContent;
				break;
			}
		}
		
		// A content product not in the pack fails with PRD202, the same code as a missing content
		// code.
		if (pc == null)
		{
			throw(new RestPreconditionFailedException("PRD202")); 
		}
		
		//set size
		if(request.getContentsSizeCode() != null)
		{			
			// The new size and finishing method are resolved and checked against the pack
			// product's ID, not the content product's.
			setPackContentSize(packProduct,pc, request.getContentsSizeCode());
		}
		
		//set finishing method
		if(request.getContentsFinMethodCode() != null)
		{
			setFinishingMethodCode(packProduct, pc, request.getContentsFinMethodCode());	
		}
		
		// the location can't be null
		if(request.getLocation() != null)
		{
			pc.setLocation(request.getLocation());
		}
		
		// the quantity can't be set to 0
		if(request.getQuantity() != null)
		{
			// A sent quantity must be positive; 0 fails with PRD090.
			if (request.getQuantity() <= 0)
			{
				throw(new RestPreconditionFailedException("PRD090")); 
			}
			pc.setAmount(Integer.parseInt(request.getQuantity().toString()));
		}
		
		if(request.getRemark() != null)
		{
			pc.setRemark(request.getRemark());
		}
		
		
		// Only this entry is stored; the pack product itself is not written.
		pdPackContents.store(pc);

		response.setErrorCode("OK");
		
		return response;
	}

	
	/**
	 * deletes pack contents
	 * @param request
	 * @return
	 */
	public GatewayResponseDTO deletePackContents(DeletePackContentTypeDTO request) throws RestWebServicesException, ServerArchipelException
	{
		GatewayResponseDTO response = new GatewayResponseDTO();
		
		if(request.getProductCode() == null)
			throw(new RestBadRequestException("PRD032"));
		
		if(request.getContentsProductCode() == null)
			throw(new RestBadRequestException("PRD202")); 
		
		if(request.getContentsSizeCode() == null)
			throw(new RestBadRequestException("PRD203")); 
		
		if(request.getContentsFinMethodCode() == null)
			throw(new RestBadRequestException("PRD204")); 
		
		// The entry is looked up from the full request by pdPackContents; no match fails with
		// PRD205, and a match is removed by its ID.
		PackContents pc = pdPackContents.getPackContentForGateway(request);

		if(pc == null)
		{
			throw(new RestPreconditionFailedException("PRD205"));
		}
				
		pdPackContents.remove(pc.getID());
		
		response.setErrorCode("OK");
		
		return response;
	}
	
	/**
	 * @param ps
	 * @throws RestWebServicesException
	 * @throws ServerArchipelException
	 */
	private void processAddPackContents(Product packProduct, PackContents ps) throws RestWebServicesException, ServerArchipelException
	{
		
		// With ORS, any product may hold contents and the content product's pack-content mode
		// decides; without ORS, only packs may hold contents and a pack cannot be content.
		boolean hasORS = systemSettingsAndModulesMgr.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.ORS);
		
		if(!hasORS && !packProduct.isPack())
		{
			throw(new RestPreconditionFailedException("PRD082")); 
		}
		
		// A content product may appear only once per pack, whatever its size or finishing method.
		for(PackContents pc : packProduct.getAllPackContents())
		{
			if(pc.getProduct().getCode().equals(ps.getProduct().getCode()))
			{
				throw(new RestPreconditionFailedException("PRD088")); 
			}
		}
		

		long id = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", ps.getProduct().getCode());
		Product product = new Product(id);
		
		pdProduct.load(product);
		// With ORS: mode 0 refuses (PRD257); a sterile pack rejects a non-pack content with mode 1
		// (PRD258); a non-sterile pack rejects a non-pack content with mode 2 (PRD259); and a
		// sterile pack accepts only modes 2 or 3 (PRD260). Example: a sterile pack and a content
		// with mode 1 fails with PRD258.
		if(hasORS)
		{
		    if (product.getOrPackContentsAllowed() == 0)
		        throw new RestPreconditionFailedException("PRD257");
            if (packProduct.getProductORPack()!= null && packProduct.getProductORPack().getSterile() == 1 && product.getPackType()== 0 && product.getOrPackContentsAllowed() == 1)
                throw new RestPreconditionFailedException("PRD258");
            if (packProduct.getProductORPack()!= null && packProduct.getProductORPack().getSterile() == 0 && product.getPackType()== 0 && product.getOrPackContentsAllowed() == 2)
                throw new RestPreconditionFailedException("PRD259");
            if (packProduct.getProductORPack()!= null && packProduct.getProductORPack().getSterile() == 1 && (product.getOrPackContentsAllowed() != 2 && product.getOrPackContentsAllowed() != 3))
                throw new RestPreconditionFailedException("PRD260");
		}
		else if (product.isPack())
		{
			throw(new RestPreconditionFailedException("PRD083")); 
		}
		
		// The content product must be active.
		if(!product.isActive())
		{
			throw(new RestPreconditionFailedException("PRD084")); 
		}
		
		// This compares against the loaded content product.
		if(packProduct.getTypeOfMerchandise() == 3 && product.getTypeOfMerchandise() != 3)
		{
			throw(new RestPreconditionFailedException("PRD085")); 
		}
			
		// From here the entry points to the loaded content product and the pack product, so their
		// IDs are available for the checks and the sequence lookup.
		ps.setProduct(product);
		ps.setPack(packProduct);
		
		// The size and finishing method must both be defined for the content product.
		setPackContentSize(product,ps, ps.getSizeDefinition().getCode());
		
		setFinishingMethodCode(product,ps, ps.getFinishingMethod().getCode());
		
		if(ps.getAmount() <= 0)
		{
			throw(new RestPreconditionFailedException("PRD090")); 
		}

		// A repeat of the same product, size and finishing method in the pack fails with PRD089.
		boolean isDefInList = isProdSizeFmDefined(packProduct, ps.getFinishingMethod().getCode(), ps.getSizeDefinition().getCode(), ps.getProduct().getCode());
		if(isDefInList)
		{
			throw(new RestPreconditionFailedException("PRD089")); 
		}
		
		// The content is active from today until ABSDateUtils.getABSMaxDate.
		ps.setDateActive(new Date(System.currentTimeMillis()));
		ps.setDateInactive(ABSDateUtils.getABSMaxDate());
		
		List<PackContents> listUpdated = new ArrayList<>();
		try 
		{
			// The sequence number is one above the highest one for this pack, product, size and
			// finishing method; for example, a maximum of 2 gives 3.
			int seqMax = pdPackContents.getMaxSequenceNumber(ps.getPack().getID(), ps.getProduct().getID(), ps.getSizeDefinition().getID(), ps.getFinishingMethod().getID());
			seqMax++;
			ps.setSequenceNumber((short)seqMax);
		} 
		catch (Exception ex) 
		{
		}
		
		listUpdated.add(ps);
		
		// The pack's content list is replaced by a list holding only the new entry, and only that
		// entry is created.
		packProduct.setAllPackContents(listUpdated);
		
		pdPackContents.create(ps);
	}
	
	/**
	 * @param finishingMethodCode
	 * @throws  RestPreconditionFailedException 
	 * @throws ServerArchipelException 
	 */
	private void setFinishingMethodCode(Product product, PackContents ps, String finishingMethodCode) throws RestPreconditionFailedException, ServerArchipelException
	{
		// Resolves the finishing method code onto the content's finishing method, then requires
		// the product to have that method (PRD087).
		long fmID = -1;
		try 
		{
			fmID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", finishingMethodCode);
			ps.getFinishingMethod().setID(fmID);
		} 
		catch(Exception ex)
		{
			throw(new RestPreconditionFailedException("PRD029")); 
		}
		
		if(!pdProductFinishingMethod.existsFinMethodSize(product.getID(), fmID))
		{
			throw(new RestPreconditionFailedException("PRD087")); 
		}

	}


	/**
	 * @param product
	 * @param ps
	 * @throws RestPreconditionFailedException 
	 * @throws ServerArchipelException 
	 */
	private void setPackContentSize(Product product, PackContents ps, String sizeDefinitionCode) throws RestPreconditionFailedException, ServerArchipelException
	{
		// Resolves the size definition code onto the content's size definition, then requires the
		// product to have that size (PRD086).
		long sideId = -1;
		try 
		{
			sideId = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", sizeDefinitionCode);
			ps.getSizeDefinition().setID(sideId);
		} 
		catch(Exception ex)
		{
			throw(new RestPreconditionFailedException("PRD024")); 
		}
		
		if(!pdProductSize.existsProductSize(product.getID(), sideId))
		{
			throw(new RestPreconditionFailedException("PRD086")); 
		}

	}
	
	
	/** Adds a product size for a product
	 * @param request
	 * @return
	 * @throws RestWebServicesException
	 * @throws ServerArchipelException
	 */
	public GatewayResponseDTO addProductSize(AddProductSizeDTO request) throws RestWebServicesException, ServerArchipelException
	{
		GatewayResponseDTO response = new GatewayResponseDTO();
		
		// The product is loaded by code and must exist (PRD032).
		Product prod = getProduct(request.getProductCode());
		
		// A size code already on the product fails with PRD078 before the request is converted.
		for(ProductSize ps: prod.getAllProductSizes())
		{
			if(ps.getCode().equals(request.getCode()))
			{
				throw(new RestPreconditionFailedException("PRD078")); 
			}
		}
		
		// getProductSize requires a code and checks the packing amount range.
		ProductSize prodSize = getProductSize(request);
		prodSize.setProduct(prod);
		
		setSizesForProcessing(prod, null);
		
		// The new size's sequence number is one above the stored maximum, or 1 when the lookup
		// fails.
		int seqMax = 0;
		try 
		{
			ProductSize ps = new ProductSize();
			ps.setProduct(prod);
			seqMax = pdProductSize.getMaxSequenceNumber(ps);
		} 
		catch (Exception ex) 
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}

		// With AMMCUSTOM, the stored sizes are set inactive before the new size is created.
		setAllProductSizesToInactiveForAMMCustom(prod);
		if(prodSize.getCode() == null)
		{
			throw(new RestBadRequestException("PRD024")); 
		}
		long id = -1;
		try 
		{
			id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", prodSize.getCode());
		} 
		catch(Exception ex)
		{
			throw(new RestPreconditionFailedException("PRD024")); 
		}

		SizeDefinition sd = new SizeDefinition(id);
		pdSizeDefinition.load(sd);

		// Type 4 accepts only size definitions marked for emblems.
		if(!sd.isUsedForEmblem() && prod.getTypeOfMerchandise() == 4)
		{
			throw(new RestPreconditionFailedException("PRD077")); 
		}

		prodSize.setProduct(prod);
		
		prodSize.setID(id);
		prodSize.setDbFlag('I');
		
		seqMax++;
		prodSize.setSequenceNumber((short)seqMax);
		
		// A -1 packing amount inherits the product's value; other values were range-checked by
		// getProductSize.
		if(prodSize.getPackingAmount() == -1)
		{
			prodSize.setPackingAmount(prod.getPackingAmount());
		} 
		if(prodSize.getSquareMeters() == -1)
		{
			prodSize.setSquareMeters(0);
		}

		prodSize.setActive(true);
		
		// Types 4 and 5 store a theoretical weight of 0.0.
		if(prod.getTypeOfMerchandise() == 4 || prod.getTypeOfMerchandise() == 5)
		{
			prodSize.setTheoreticalWeight(0.0);			
		}
		pdProductSize.create(prodSize);

		response.setErrorCode("OK");
		return response;
	}
	
	/** Deletes a product size from a product
	 * @param request
	 * @return
	 * @throws ServerArchipelException
	 * @throws RestWebServicesException
	 */
	public GatewayResponseDTO deleteProductSize(DeleteProductSizeRequestDTO request) throws RestWebServicesException, ServerArchipelException
	{
		GatewayResponseDTO response = new GatewayResponseDTO();
		
		Product prod = getProduct(request.getProductCode());
		ProductSize productSize = null;
		
		// A product must keep at least one size: no sizes fails with PRD079 and exactly one fails
		// with PRD076.
		if(prod.getAllProductSizes() == null || prod.getAllProductSizes().isEmpty())
		{
			throw(new RestPreconditionFailedException("PRD079")); 
		} 
		else if (prod.getAllProductSizes().size() == 1) 
		{
			throw(new RestPreconditionFailedException("PRD076")); 
		}
		else 
		{		
			// The size is found by code; no match falls through to PRD079.
			for(ProductSize ps : prod.getAllProductSizes()) 
			{				
				if(ps.getCode().equals(request.getSizeCode())) 
				{					
					productSize = ps;
					break;			
				}		
			} 
			
			if(productSize != null) 
			{			
				try 
				{				
					// Any WarningException from the business check becomes PRD206 and nothing is
					// removed.
					productService.canDeleteProductSize(productSize);			
				} 
				catch (WarningException e) 
				{				
					throw(new RestPreconditionFailedException("PRD206")); 			
				}			
				
				pdProductSize.remove(productSize);					
				
				response.setErrorCode("OK");			
				return response;			
			}

			throw(new RestPreconditionFailedException("PRD079"));
		}
	}

	
	/**
	 * Add a product finishing method
	 * @param request
	 * @return
	 * @throws RestWebServicesException
	 * @throws ServerArchipelException
	 */
	public GatewayResponseDTO addProductFinishingMethod(AddProductFinMethodDTO request) throws RestWebServicesException, ServerArchipelException
	{
		GatewayResponseDTO response = new GatewayResponseDTO();
		
		Product prod = getProduct(request.getProductCode());
		// The request is converted before the code check; a null code then fails with PRD029.
		ProductFinishingMethod prodFM = getProductFinMethod(request);
		
		if(request.getCode()==null)
		{
			throw(new RestPreconditionFailedException("PRD029")); 
		}
		
		// A finishing method already on the product fails with PRD075.
		for(ProductFinishingMethod fm : prod.getAllProductFinishingMethods())
		{
			if(fm.getCode().equals(prodFM.getCode()))
			{
				throw(new RestPreconditionFailedException("PRD075")); 
			}
		}
		
		long id = -1;
		try 
		{
			id = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", prodFM.getCode());
		} 
		catch(Exception ex)
		{
			throw(new RestPreconditionFailedException("PRD029")); 
		}
		
		FinishingMethod fm = new FinishingMethod(id);
		pdFinishingMethod.load(fm);
		
		// The method must resolve (PRD029) and be active (PRD073) before it is flagged for insert
		// and created.
		if(!fm.isActive())
		{
			throw(new RestPreconditionFailedException("PRD073")); 
		}	

		prodFM.setDbFlag('I');

		prodFM.setID(id);
		prodFM.setProduct(prod);
		
		pdProductFinishingMethod.create(prodFM);
		
		response.setErrorCode("OK");
		return response;
	}

	
	/**
	 * Deletes a product finishing method
	 * @param request
	 * @return
	 * @throws ServerArchipelException
	 * @throws RestWebServicesException
	 */
	public GatewayResponseDTO deleteProductFinishingMethod(DeleteProductFinMethodDTO request) throws RestWebServicesException, ServerArchipelException
	{
		GatewayResponseDTO response = new GatewayResponseDTO();
		
		Product prod = getProduct(request.getProductCode());
		
		try 
		{
			// The code must exist in the finishing method table (PRD029); the ID is not used
			// further.
			HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", request.getCode());
		} 
		catch (Exception ex) 
		{
			throw(new RestPreconditionFailedException("PRD029"));
		}
		
		List<ProductFinishingMethod> prodFinishingMethods = prod.getAllProductFinishingMethods();
		ProductFinishingMethod prodFM = null;
		
		// A product with no methods fails with PRD201, a code not on the product with PRD087, and
		// removing the last method with PRD074.
		if(prodFinishingMethods != null && !prodFinishingMethods.isEmpty())
		{
			if(prodFinishingMethods.stream().noneMatch(f -> f.getCode().equals(request.getCode())))
			{
				throw(new RestPreconditionFailedException("PRD087")); 
			}  
			else if(prodFinishingMethods.size() == 1)
			{
				throw(new RestPreconditionFailedException("PRD074")); 
			}
			else
			{
				// The first method with the requested code is linked to the product and removed.
				for(ProductFinishingMethod pfm : prodFinishingMethods)
				{
					if(pfm.getCode().equals(request.getCode()))
					{
						prodFM  = pfm;
						break;
					}
				}
				
				if(prodFM != null)
				{
					prodFM.setProduct(prod);
					pdProductFinishingMethod.remove(prodFM);
				}
				
				response.setErrorCode("OK");
				return response;
			}
		}
		throw(new RestPreconditionFailedException("PRD201")); 
	}

	/**
	 * Gets the list of product groups.
	 *
	 * @param paginationRequestParam the pagination request param
	 * @return the product groups
	 * @throws ServerArchipelException 
	 */
	public PaginableList<ProductGroupDTO> getProductGroups(PaginationRequestParamDTO paginationRequestParam) throws ServerArchipelException 
	{
		// Null leaves the code filter unset, as in getProducts.
		return pdProductRest.getProductGroups(paginationRequestParam, null);
	}
	
	/**
	 * Gets information about a product group.
	 *
	 * @param productGroupCode the product group code
	 * @return the product group
	 * @throws ServerArchipelException 
	 */
	public ProductGroupDTO getProductGroup(String productGroupCode) throws ServerArchipelException 
	{
		// invoke the method with a filter
		PaginableList<ProductGroupDTO> productGroupList = pdProductRest.getProductGroups(new PaginationRequestParamDTO(0l, Timestamp.valueOf(LocalDateTime.parse("1970-01-01T01:00:00.000")), 1), productGroupCode );
				
		// Only the first match is returned; an empty or null result gives null.
		if(productGroupList != null && productGroupList.getResourceList() != null && !productGroupList.getResourceList().isEmpty())
			return productGroupList.getResourceList().get(0);

		return null;
	}

	
	/**
	 * Adds a product group.
	 *
	 * @param request the request
	 * @return the gateway response dto
	 * @throws ServerArchipelException 
	 * @throws RestWebServicesException 
	 */
	public GatewayResponseDTO addProducGroup(ProductGroupDTO request) throws ServerArchipelException, RestWebServicesException
	{
		GatewayResponseDTO response = new GatewayResponseDTO();
		
		// The code is required and may have at most 6 characters.
		if (ABSStringUtils.isEmpty(request.getCode())) 
		{
			throw new RestPreconditionFailedException("PRD036"); 
		}
		
		if(request.getCode().length() > 6)
		{
			throw new RestPreconditionFailedException("PRD273");
		}

		ProductGroup productGroup = getProductGroupFromRequest(request);
		
		// The error code from processProductGroup is passed through: OK, or the PRDW002 warning.
		response.setErrorCode(processProductGroup(productGroup, true));
		
		return response;
	}
	
	
	
	/** Modifies a product group (update)
	 * @param request
	 * @return
	 * @throws ServerArchipelException 
	 * @throws RestWebServicesException 
	 */
	public GatewayResponseDTO modifyProductGroup(ProductGroupDTO request) throws ServerArchipelException, RestWebServicesException
	{
		GatewayResponseDTO response = new GatewayResponseDTO();
		
		ProductGroup productGroup = getProductGroupFromRequest(request);
		
		// Same processing with addMode false, which loads the stored group and writes the changes
		// onto it.
		response.setErrorCode(processProductGroup(productGroup, false));
		
		return response;
	}
	
	
	/** Gets product group from request
	 * @param request
	 * @return
	 */
	private ProductGroup getProductGroupFromRequest(ProductGroupDTO request)
	{
		// Only sent fields are set; DefActive notes whether an active flag was sent, so
		// processProductGroup can default it on add.
		ProductGroup productGroup = new ProductGroup();
		
		productGroup.setCode(request.getCode());

		productGroup.setDefActive(request.getActive() != null);
		if(productGroup.isDefActive())
		{
			productGroup.setActive(request.getActive());
		}
		
		if (request.getActivityCode() != null) 
		{
			Activity activity = new Activity();
			activity.setCode(request.getActivityCode());
			
			productGroup.setActivity(activity);
		}
		
		if(request.getTaxGroupCode() != null)
		{
			TaxGroup taxGroup = new TaxGroup();
			taxGroup.setCode(request.getTaxGroupCode());
			
			productGroup.setTaxGroup(taxGroup);
		}
				
		// Turnover groups carry only codes here; checkTurnOverGroups resolves them when turnover
		// groups are in use.
		if(request.getRentTurnoverGroupCode() != null)
		{
			TurnoverGroup turnGroup = new TurnoverGroup();
			turnGroup.setCode(request.getRentTurnoverGroupCode());
			
			productGroup.setRentTurnoverGroup(turnGroup);
		}
		
		if(request.getWashTurnoverGroupCode() != null)
		{
			TurnoverGroup turnGroup = new TurnoverGroup();
			turnGroup.setCode(request.getWashTurnoverGroupCode());
			
			productGroup.setWashTurnoverGroup(turnGroup);
		}
		
		if(request.getReplacementTurnoverGroupCode() != null)
		{
			TurnoverGroup turnGroup = new TurnoverGroup();
			turnGroup.setCode(request.getReplacementTurnoverGroupCode());
			
			productGroup.setReplacementTurnoverGroup(turnGroup);
		}
		
		if(request.getSalesTurnoverGroupCode() != null)
		{
			TurnoverGroup turnGroup = new TurnoverGroup();
			turnGroup.setCode(request.getSalesTurnoverGroupCode());
			
			productGroup.setSalesTurnoverGroup(turnGroup);
		}
		
		if(request.getLossTurnoverGroupCode() != null)
		{
			TurnoverGroup turnGroup = new TurnoverGroup();
			turnGroup.setCode(request.getLossTurnoverGroupCode());
			
			productGroup.setLossTurnoverGroup(turnGroup);
		}

		if(request.getAdvanceTurnoverGroupCode() != null)
		{
			TurnoverGroup turnGroup = new TurnoverGroup();
			turnGroup.setCode(request.getAdvanceTurnoverGroupCode());
			
			productGroup.setAdvanceTurnoverGroup(turnGroup);
		}
		else if(request.getRentTurnoverGroupCode() != null) // by default, same as rent turnover group
		{
			TurnoverGroup turnGroup = new TurnoverGroup();
			turnGroup.setCode(request.getRentTurnoverGroupCode());
			
			productGroup.setAdvanceTurnoverGroup(turnGroup);
		}		

		// Corrections falls back to the rent turnover group code, like advance does.
		if(request.getCorrectionsTurnoverGroupCode() != null)
		{
			TurnoverGroup turnGroup = new TurnoverGroup();
			turnGroup.setCode(request.getCorrectionsTurnoverGroupCode());
			
			productGroup.setCorrectionsTurnoverGroup(turnGroup);
		}
		else if(request.getRentTurnoverGroupCode() != null)
		{
			TurnoverGroup turnGroup = new TurnoverGroup();
			turnGroup.setCode(request.getRentTurnoverGroupCode());
			
			productGroup.setCorrectionsTurnoverGroup(turnGroup);
		}
	
		// WashCOG falls back to the wash turnover group code.
		if(request.getWashCOGTurnoverGroupCode() != null)
		{
			TurnoverGroup turnGroup = new TurnoverGroup();
			turnGroup.setCode(request.getWashCOGTurnoverGroupCode());
			
			productGroup.setWashCOGTurnoverGroup(turnGroup);
		}
		else if(request.getWashTurnoverGroupCode() != null)
		{
			TurnoverGroup turnGroup = new TurnoverGroup();
			turnGroup.setCode(request.getWashTurnoverGroupCode());
			
			productGroup.setWashCOGTurnoverGroup(turnGroup);
		}

		if(request.getRentNotReturnedTurnoverGroupCode() != null)
		{
			TurnoverGroup turnGroup = new TurnoverGroup();
			turnGroup.setCode(request.getRentNotReturnedTurnoverGroupCode());
			
			productGroup.setRentNotRetTurnoverGroup(turnGroup);
		}
			
		
		// The Def flags note which exclusion and legacy values were sent; unsent exclusion values
		// become false.
		productGroup.setDefExcludeCorrShortages(request.getExcludeCorrShortages() != null);
		productGroup.setDefExcludeCorrOverDeliveries(request.getExcludeCorrOrderDeliveries() != null);
		productGroup.setDefLegacyCode(request.getLegacyCode() != null);
		productGroup.setCorrectionOverDeliveries(request.getExcludeCorrOrderDeliveries() != null ? request.getExcludeCorrOrderDeliveries():false);
		productGroup.setCorrectionShortages(request.getExcludeCorrShortages() != null ? request.getExcludeCorrShortages():false);
		productGroup.setLegacyProductGroupCode(request.getLegacyCode());
		
		if(request.getDescription() != null)
		{
			DescriptionObject dob = new DescriptionObject('I', getSession().getCurrentLanguage(), request.getDescription());
			ArrayList<DescriptionObject> descr = new ArrayList<>();
			descr.add(dob);
			
			productGroup.setAllDescriptions(descr);
		}

		return productGroup;
	}

	
	/**
	 * Processes the product group (add or update)
	 * @param productGroup
	 * @param addMode
	 * @return the error code ("OK" or a warning code)
	 * @throws ServerArchipelException 
	 * @throws RestWebServicesException 
	 */
	public String processProductGroup(ProductGroup productGroup, boolean addMode) throws ServerArchipelException, RestWebServicesException
	{
		// With US tax rules and more than one taxable country, product groups cannot be added or
		// changed (PRD215).
		if(systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession()) && PDCountry.getNumberOfTaxableCountries()>1)
		  throw new RestPreconditionFailedException("PRD215");
		
		// Limits: description 30 characters (PRD140) and legacy code 6 (PRD134). On add an
		// activity is required (PRD017), and so is a tax group (PRD012).
		if (productGroup.getDescription(getSession().getCurrentLanguage()) != null && productGroup.getDescription(getSession().getCurrentLanguage()).getDescription().length() > 30) 
		{ 
			throw(new RestPreconditionFailedException("PRD140")); 
		}
		if (productGroup.getLegacyProductGroupCode() != null &&	productGroup.getLegacyProductGroupCode().length() > 6) 
		{ 
			throw(new RestPreconditionFailedException("PRD134")); 
		}
		if (addMode && productGroup.getActivity() == null)
		{
			throw new RestPreconditionFailedException("PRD017"); 
		}
		
		if (addMode && (productGroup.getTaxGroups() == null ||productGroup.getTaxGroups().get(0)==null)) 
		{
			throw new RestPreconditionFailedException("PRD012"); 
		}
		
		String errorCode = "OK";
			
		String taxDefinition = "";
		boolean useTurnoverGroup = false;
		boolean taxDefinitionEU = false;		// check if TAXDEFINITION is equal to EU 
		try 
		{
			// Tax settings come from the first plant used for tax, or the session's plant when
			// there is none. On any failure EU rules and turnover groups stay off.
			Plant plant = pdPlant.getFirstPlantForTax();
			if(plant == null)
			{
				plant = getSession().getCurrentBusinessUnit().getPlant();
			}
			taxDefinition = getStringSettingValue(plant, "TAXDEFINITION");
			taxDefinitionEU = "EU".equals(taxDefinition);
			useTurnoverGroup = getBooleanSettingValue(plant, "USETURNOVERGROUP");
		} 
		catch (Exception ex) 
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error system setting ");
		}
		// On add a missing code gives -1; on update the code must exist. A new group is active by
		// default unless the request sent an active flag.
		long pgID = getProductGroupIDForProcessingProductGroup(productGroup, addMode);
		
		if(pgID < 0 && !productGroup.isDefActive() && addMode)
		{
			productGroup.setActive(true);
		}
		// On update the stored group is loaded and receives the changes; the request group only
		// carries them.
		ProductGroup produtGroupForUpdate = new ProductGroup();
		
		if(!addMode)
		{
			produtGroupForUpdate.setID(pgID);
			pdProductGroup.load(produtGroupForUpdate);
		}
		
		// Resolves the activity and may give the PRDW002 warning, which becomes the returned code.
		errorCode = setProductGroupActivityID(productGroup, addMode, produtGroupForUpdate);

		TaxGroup taxGroup = getTaxGroupForProductGroup(productGroup);
		
		// Turnover groups must share the product group's tax group only when turnover groups are
		// used, TAXDEFINITION is EU and a tax group was resolved.
		boolean useTaxGroup = (useTurnoverGroup && taxDefinitionEU && (taxGroup != null));
		
		if(!addMode && taxGroup != null)
		{
			produtGroupForUpdate.setTaxGroup(taxGroup);
		}
		
		// Runs before the write in both modes; on add it also fills the advance, corrections and
		// washCOG defaults.
		checkTurnOverGroups(productGroup, addMode, useTurnoverGroup, useTaxGroup);
		
		// A group without a plant department takes the workstation's, when the session has one.
		if(productGroup.getPlantDepartment() == null && getSession().getWorkstation() != null)
		{
			productGroup.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
		}
		
		// On update the stored group is changed and stored; on add the request group is created.
		if(!addMode)
		{
			setProductGroupForUpdate(productGroup, useTurnoverGroup, produtGroupForUpdate);
			updateProductGroup(produtGroupForUpdate);
			
			return errorCode;
		}
		else
		{
			addProductGroup(productGroup, useTurnoverGroup);
		}

		return errorCode;
	}

	
	/** Sets the product group activity id
	 * @param productGroup
	 * @param addMode
	 * @param productGroupForUpdate
	 * @return
	 * @throws RestPreconditionFailedException 
	 * @throws ServerArchipelException 
	 */
	private String setProductGroupActivityID(ProductGroup productGroup, boolean addMode, ProductGroup productGroupForUpdate) throws RestPreconditionFailedException, ServerArchipelException
	{
		String errorCode = "OK";
		// Resolves the activity and requires it to be active. On update, when the code differs
		// from the stored one, addNotDefinedCustActiv returns a status: 1 gives the warning
		// PRDW002, 2 fails with PRD240, and an exception is logged and leaves status 0.
		if (productGroup.getActivity() != null) 
		{
			Activity activ = null;
			try 
			{
				long activityID = HelperService.getIDByCode("ACTIVITY", "CODE", "ACTIVITY_ID", productGroup.getActivity().getCode());
				activ = new Activity(activityID);
				
			} 
			catch(Exception ex)
			{
				throw(new RestPreconditionFailedException("PRD018"));
			}
			
			pdActivity.loadInfo(activ);
			
			if(!activ.isActive())
			{ 
				throw(new RestPreconditionFailedException("PRD019")); 
			}
			
			if (!addMode && !productGroupForUpdate.getActivity().getCode().equals(productGroup.getActivity().getCode()))
			{
				int processStatus = 0;
				try
				{
					// The stored group gets the new activity only when this call returns without
					// an exception.
					processStatus = pdCustomerActivity.addNotDefinedCustActiv(productGroupForUpdate.getID(), activ.getID(), productGroupForUpdate.getActivity().getID());
					productGroupForUpdate.setActivity(new  Activity(activ.getID()));
				}
				catch (Exception ex) 
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				}
				if (processStatus == 1)
				{
					errorCode = "PRDW002";
				}
				else if (processStatus == 2)
				{
					throw new RestPreconditionFailedException("PRD240");
				}
			}
			
			productGroup.getActivity().setID(activ.getID());
		}
		return errorCode;
	}

	
	/**
	 * @param productGroup
	 * @param addMode
	 * @param useTurnoverGroup
	 * @param useTaxGroup
	 * @throws ServerArchipelException 
	 * @throws RestWebServicesException 
	 */
	private void checkTurnOverGroups(ProductGroup productGroup, boolean addMode, boolean useTurnoverGroup, boolean useTaxGroup) throws RestWebServicesException, ServerArchipelException 
	{
		// Nothing is checked without USETURNOVERGROUP.
		if(!useTurnoverGroup)
		{
			return;
		}
		// Rent and wash are checked first, so the defaults below copy groups whose IDs are already
		// resolved.
		evaluateTurnOverGroup(useTaxGroup, productGroup.getRentTurnoverGroup(), productGroup, addMode, "rentturnovergroup");
		evaluateTurnOverGroup(useTaxGroup, productGroup.getWashTurnoverGroup(), productGroup, addMode, "washturnovergroup");
		
		// On add, missing advance and corrections groups take the rent group and a missing washCOG
		// takes the wash group, so they pass the checks that follow.
		if(addMode)
		{
			if (productGroup.getAdvanceTurnoverGroup() == null)
			{
				productGroup.setAdvanceTurnoverGroup(productGroup.getRentTurnoverGroup());
			}
			
			if(productGroup.getCorrectionsTurnoverGroup() == null)
			{
				productGroup.setCorrectionsTurnoverGroup(productGroup.getRentTurnoverGroup());
			}
			
			if(productGroup.getWashCOGTurnoverGroup() == null)
			{
				productGroup.setWashCOGTurnoverGroup(productGroup.getWashTurnoverGroup());
			}
		}
		
		evaluateTurnOverGroup(useTaxGroup, productGroup.getReplacementTurnoverGroup(), productGroup, addMode, "replacementturnovergroup");
		evaluateTurnOverGroup(useTaxGroup, productGroup.getSalesTurnoverGroup(), productGroup, addMode, "salesturnovergroup");
		evaluateTurnOverGroup(useTaxGroup, productGroup.getLossTurnoverGroup(), productGroup, addMode, "lossturnovergroup");
		evaluateTurnOverGroup(useTaxGroup, productGroup.getRentNotRetTurnoverGroup(), productGroup, addMode, "rentnotretturnovergroup");
		
		evaluateTurnOverGroup(useTaxGroup, productGroup.getAdvanceTurnoverGroup(), productGroup, addMode, "advanceturnovergroup");
		evaluateTurnOverGroup(useTaxGroup, productGroup.getCorrectionsTurnoverGroup(), productGroup, addMode, "correctionssturnovergroup");
		evaluateTurnOverGroup(useTaxGroup, productGroup.getWashCOGTurnoverGroup(), productGroup, addMode, "washcogturnovergroup");
	}

	
	/**
	 * @param productGroup
	 * @param addMode
	 * @return
	 * @throws  RestPreconditionFailedException 
	 * @throws  RestConflictException 
	 */
	private static long getProductGroupIDForProcessingProductGroup(ProductGroup productGroup, boolean addMode) throws RestPreconditionFailedException, RestConflictException
	{
		// -1 means not found, which is allowed only on add; on update a missing code fails with
		// PRD015, and on add an existing code fails with PRD016.
		long pgID = -1;
		
		try 
		{
			pgID = HelperService.getIDByCode("PRODUCTGROUP", "CODE", "PRODUCTGROUP_ID", productGroup.getCode());
		} 
		catch(Exception ex)
		{
			if(!addMode)
			{ 
				throw(new RestPreconditionFailedException("PRD015")); 
			}
		}

		if(addMode && pgID > 0)
		{
			throw(new RestConflictException("PRD016"));
		}
		
		return pgID;
	}
	
	
	/**
	 * gets taxGroup object for productgroup (null if the product group has no tax group)
	 * @param productGroup
	 * @return
	 * @throws RestPreconditionFailedException
	 * @throws ServerArchipelException
	 */
	private TaxGroup getTaxGroupForProductGroup(ProductGroup productGroup) throws RestPreconditionFailedException, ServerArchipelException
	{
		TaxGroup taxGroup = null;
		
		// Only the first tax group is used. It must exist for the session plant's country (PRD098)
		// and be active (PRD014), and its country is then set to the taxable country.
		if(productGroup.getTaxGroups() != null && productGroup.getTaxGroups().get(0)!=null)
		{
			taxGroup = loadTaxGroupForProductGroup(productGroup);
	
			if(pdTaxGroup.getTaxGroupForCode(taxGroup.getCode(), getSession().getCurrentBusinessUnit().getPlant().getCountry().getID()) == null)
			{
				throw(new RestPreconditionFailedException("PRD098")); 
			}
			
			if(!taxGroup.isActive())
			{
				throw(new RestPreconditionFailedException("PRD014")); 
			}
			
			taxGroup.setCountry(pdCountry.getTaxableCountry());
		}
		
		return taxGroup;
	}
	
	
	/**
	 * loads and gets taxGroup object for productgroup
	 * @param productGroup
	 * @return
	 * @throws RestPreconditionFailedException 
	 * @throws ServerArchipelException
	 */
	private TaxGroup loadTaxGroupForProductGroup(ProductGroup productGroup) throws RestPreconditionFailedException, ServerArchipelException
	{
		TaxGroup taxGroup = null;
				
		try
		{
			// Any failure, including an empty list or an unknown code, becomes PRD013.
			taxGroup = productGroup.getTaxGroups().get(0);
			long taxGroupID = HelperService.getIDByCode("TAXGROUP", "CODE", "TAXGROUP_ID", taxGroup.getCode());
			taxGroup.setID(taxGroupID);
		}
		catch(Exception ex)
		{
			throw(new RestPreconditionFailedException("PRD013")); 
		}
		
		pdTaxGroup.loadInfo(taxGroup);
		
		return taxGroup;
	}
	

	/** Sets product group data for update
	 * @param productGroup
	 * @param useTurnoverGroup
	 * @param productGroupForUpdate
	 */
	private void setProductGroupForUpdate(ProductGroup productGroup, boolean useTurnoverGroup, ProductGroup productGroupForUpdate)
	{
			// Copies request values onto the loaded stored group. The exclusion fields are copied
			// when the stored group's Def flag is set and again when the request's is set; the
			// legacy code is copied when the stored Def flag is set or the request value is not
			// null.
			if(productGroupForUpdate.isDefExcludeCorrOverDeliveries())
			{
				productGroupForUpdate.setCorrectionOverDeliveries(productGroup.isCorrectionOverDeliveries());
			}
			if(productGroupForUpdate.isDefExcludeCorrShortages())
			{
				productGroupForUpdate.setCorrectionShortages(productGroup.isCorrectionShortages());
			}
			if(productGroupForUpdate.isDefLegacyCode())
			{
				productGroupForUpdate.setLegacyProductGroupCode(productGroup.getLegacyProductGroupCode());
			}
		
			// A description in the session language is added to the stored group flagged for
			// update ('U').
			if(productGroup.getDescription(getSession().getCurrentLanguage()) != null)
			{
				DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), productGroup.getDescription(getSession().getCurrentLanguage()).getDescription());
				productGroupForUpdate.addDescription(dob);
			}

			if(productGroup.isDefActive())
			{
				productGroupForUpdate.setActive(productGroup.isActive());
			}
			if(productGroup.isDefExcludeCorrShortages())
			{
				productGroupForUpdate.setCorrectionShortages(productGroup.isCorrectionShortages());
			}
			if(productGroup.isDefExcludeCorrOverDeliveries())
			{
				productGroupForUpdate.setCorrectionOverDeliveries(productGroup.isCorrectionOverDeliveries());
			}
			if(productGroup.getLegacyProductGroupCode() != null)
			{
				productGroupForUpdate.setLegacyProductGroupCode(productGroup.getLegacyProductGroupCode());
			}
			
			// Turnover groups are copied only when in use, and a null request group keeps the
			// stored one.
			if(!useTurnoverGroup)
			{
				return;
			}
			
			if(productGroup.getRentTurnoverGroup() != null)
			{
				productGroupForUpdate.setRentTurnoverGroup(productGroup.getRentTurnoverGroup());
			}
			
			if(productGroup.getWashTurnoverGroup() != null)
			{
				productGroupForUpdate.setWashTurnoverGroup(productGroup.getWashTurnoverGroup());
			}
			
			if(productGroup.getReplacementTurnoverGroup() != null)
			{
				productGroupForUpdate.setReplacementTurnoverGroup(productGroup.getReplacementTurnoverGroup());
			}
			
			if(productGroup.getSalesTurnoverGroup() != null)
			{
				productGroupForUpdate.setSalesTurnoverGroup(productGroup.getSalesTurnoverGroup());
			}
			
			if(productGroup.getLossTurnoverGroup() != null)
			{
				productGroupForUpdate.setLossTurnoverGroup(productGroup.getLossTurnoverGroup());
			}
			
			if(productGroup.getAdvanceTurnoverGroup() != null)
			{
				productGroupForUpdate.setAdvanceTurnoverGroup(productGroup.getAdvanceTurnoverGroup());
			}
			
			if(productGroup.getCorrectionsTurnoverGroup() != null)
			{
				productGroupForUpdate.setCorrectionsTurnoverGroup(productGroup.getCorrectionsTurnoverGroup());
			}
			
			if(productGroup.getWashCOGTurnoverGroup() != null)
			{
				productGroupForUpdate.setWashCOGTurnoverGroup(productGroup.getWashCOGTurnoverGroup());
			}
			if(productGroup.getRentNotRetTurnoverGroup() != null)
			{
				productGroupForUpdate.setRentNotRetTurnoverGroup(productGroup.getRentNotRetTurnoverGroup());
			}
	}
	
	
	/**
	 * Update product group
	 * @param pg
	 * @throws RestUnexpectedException 
	 */
	private void updateProductGroup(ProductGroup pg) throws RestUnexpectedException
	{
		try 
		{
			// Any store failure becomes PRD0116; on success the code is blanked.
			pdProductGroup.store(pg);
			pg.setCode("");
		}
		catch(Exception ex)
		{
			throw(new RestUnexpectedException("PRD0116")); 
		}
	}
	
	/**
	 * Add a product group
	 * @param productGroup
	 * @throws RestUnexpectedException 
	 */
	private void addProductGroup(ProductGroup productGroup, boolean useTurnoverGroup) throws RestUnexpectedException
	{
		// A missing or empty description in the session language defaults to the code.
		if(productGroup.getDescription(getSession().getCurrentLanguage()) == null || (productGroup.getDescription(getSession().getCurrentLanguage()) != null && 
				"".equals(productGroup.getDescription(getSession().getCurrentLanguage()).getDescription())))
		{
			DescriptionObject dob = new DescriptionObject('I', getSession().getCurrentLanguage(), productGroup.getCode());
			ArrayList<DescriptionObject> descr = new ArrayList<>();
			descr.add(dob);
			productGroup.setAllDescriptions(descr);
		}
		
		// Without turnover groups, all nine turnover group fields are cleared before the insert.
		if(!useTurnoverGroup)
		{
			productGroup.setWashTurnoverGroup(null);
			productGroup.setRentTurnoverGroup(null);
			productGroup.setReplacementTurnoverGroup(null);
			productGroup.setSalesTurnoverGroup(null);
			productGroup.setLossTurnoverGroup(null);
			productGroup.setAdvanceTurnoverGroup(null);
			productGroup.setWashCOGTurnoverGroup(null);
			productGroup.setCorrectionsTurnoverGroup(null);
			productGroup.setRentNotRetTurnoverGroup(null);
		}

		try 
		{
			// Any create failure becomes PRD0116.
			productGroup.setInsertAllPD(true);
			pdProductGroup.create(productGroup);
			productGroup.setCode("");
		} 
		catch(Exception ex)
		{
			throw(new RestUnexpectedException("PRD0116")); 
		}
	}
	
	/**
	 * @param useTaxGroup
	 * @param turnOverGroup
	 * @param productGroup
	 * @param addMode
	 * @param turnoverGroupType
	 * @throws  RestWebServicesException 
	 * @throws ServerArchipelException 
	 */
	private void evaluateTurnOverGroup(boolean useTaxGroup, TurnoverGroup turnOverGroup, ProductGroup productGroup, boolean addMode, String turnoverGroupType) throws  RestWebServicesException, ServerArchipelException
	{
		// Checks first whether a required group is missing on add, then resolves and checks the
		// group when present.
		checkWhenAddModeAndMissingTurnoverGroup(turnOverGroup, addMode, turnoverGroupType);
		
		if(turnOverGroup != null)
		{
			String code = turnOverGroup.getCode();
			
			try
			{
				long tgID = HelperService.getIDByCode("TURNOVERGROUP", "CODE", "TURNOVERGROUP_ID", code);
				turnOverGroup.setID(tgID);
			}
			catch(Exception ex)
			{
				// Each turnover group type has its own code for an unknown group; for example,
				// rentturnovergroup gives PRD207.
				switch(turnoverGroupType)
				{
					case "rentturnovergroup": throw(new RestPreconditionFailedException("PRD207"));
					case "washturnovergroup": throw(new RestPreconditionFailedException("PRD208"));
					case "replacementturnovergroup" :  throw(new RestPreconditionFailedException("PRD209"));
					case "salesturnovergroup" : throw(new RestPreconditionFailedException("PRD210"));
					case "lossturnovergroup" : throw(new RestPreconditionFailedException("PRD211"));
					case "advanceturnovergroup" : throw(new RestPreconditionFailedException("PRD212"));
					case "correctionssturnovergroup" : throw(new RestPreconditionFailedException("PRD213"));
					case "washcogturnovergroup" :  throw(new RestPreconditionFailedException("PRD214"));
					case "rentnotretturnovergroup" : throw(new RestPreconditionFailedException("PRD238"));
				}
			}
			
			// The group is loaded for its active flag and tax group, and the tax group is loaded
			// for its code.
			pdTurnoverGroup.loadInfo(turnOverGroup);
			
			if(turnOverGroup.getTaxGroup() != null)
			{
				pdTaxGroup.loadInfo(turnOverGroup.getTaxGroup());
			}
			// Each type has its own code for an inactive group, with PRD022 as the fallback.
			if(!turnOverGroup.isActive())
			{
				switch(turnoverGroupType)
				{
					case "rentturnovergroup": throw(new RestPreconditionFailedException("PRD228"));
					case "washturnovergroup": throw(new RestPreconditionFailedException("PRD229"));
					case "replacementturnovergroup" : throw(new RestPreconditionFailedException("PRD230"));
					case "salesturnovergroup" : throw(new RestPreconditionFailedException("PRD231"));
					case "lossturnovergroup" : throw(new RestPreconditionFailedException("PRD232"));
					case "advanceturnovergroup" : throw(new RestPreconditionFailedException("PRD233"));
					case "correctionssturnovergroup" : throw(new RestPreconditionFailedException("PRD234"));
					case "washcogturnovergroup" : throw(new RestPreconditionFailedException("PRD235"));
					case "rentnotretturnovergroup" : throw(new RestPreconditionFailedException("PRD237"));
					default : throw(new RestPreconditionFailedException("PRD022"));
				}
			}
			// With tax groups in use, the product group needs a tax group (PRD236), and the
			// turnover group's tax group code must equal it (PRD020).
			if (useTaxGroup && productGroup.getTaxGroup() == null) 
			{
				throw(new RestPreconditionFailedException("PRD236")); 
			}			
			if (useTaxGroup && (turnOverGroup.getTaxGroup() == null || !turnOverGroup.getTaxGroup().getCode().equals(productGroup.getTaxGroup().getCode())))
			{
				throw(new RestPreconditionFailedException("PRD020"));
			}		
		}
	}

	/**
	 * @param turnOverGroup
	 * @param addMode
	 * @param turnoverGroupType
	 * @throws RestPreconditionFailedException
	 */
	private static void checkWhenAddModeAndMissingTurnoverGroup(TurnoverGroup turnOverGroup, boolean addMode, String turnoverGroupType) throws RestPreconditionFailedException
	{
		// On add only the six types listed here are reported missing; advance, corrections and
		// washCOG have no case and are filled from rent and wash by checkTurnOverGroups.
		if(addMode && turnOverGroup == null)
		{
			switch(turnoverGroupType)
			{
				case "rentturnovergroup": throw(new RestPreconditionFailedException("PRD216"));
				case "washturnovergroup": throw(new RestPreconditionFailedException("PRD217"));
				case "replacementturnovergroup" : throw(new RestPreconditionFailedException("PRD218"));
				case "salesturnovergroup" : throw(new RestPreconditionFailedException("PRD219"));
				case "lossturnovergroup" : throw(new RestPreconditionFailedException("PRD220"));
				case "rentnotretturnovergroup" : throw(new RestPreconditionFailedException("PRD239"));
			}
		}
	}
		
	/**
	 * Gets the list of product sizes.
	 *
	 * @param paginationRequestParam the pagination request param
	 * @param productCode the product code
	 * @return the product sizes
	 * @throws ServerArchipelException 
	 */
	public PaginableList<ProductSizeTypeDTO> getProductSizes(PaginationRequestParamDTO paginationRequestParam, String productCode, Boolean onlyActive) throws ServerArchipelException 
	{
		// onlyActive is passed through to pdProductRest unchanged.
		return pdProductRest.getProductSizes(paginationRequestParam, productCode, onlyActive);
	}

	
	/**
	 * Gets the list of product finishing methods
	 *
	 * @param paginationRequestParam the pagination request param
	 * @param productCode the product code
	 * @return the product finishing methods
	 * @throws ServerArchipelException 
	 */
	public PaginableList<ProductFinMethodTypeDTO> getProductFinishingMethods(PaginationRequestParamDTO paginationRequestParam, String productCode) throws ServerArchipelException 
	{
		// Passed straight to pdProductRest for the given product code.
		return pdProductRest.getProductFinishingMethods(paginationRequestParam, productCode);
	}

	
	/**
	 * Gets the list of pack contents.
	 *
	 * @param paginationRequestParam the pagination request param
	 * @param productCode the product code
	 * @return the pack contents
	 * @throws ServerArchipelException 
	 */
	public PaginableList<PackContentsDTO> getPackContents(PaginationRequestParamDTO paginationRequestParam, String productCode) throws ServerArchipelException 
	{
		// Passed straight to pdProductRest for the given pack product code.
		return pdProductRest.getPackContents(paginationRequestParam, productCode);
	}

}
