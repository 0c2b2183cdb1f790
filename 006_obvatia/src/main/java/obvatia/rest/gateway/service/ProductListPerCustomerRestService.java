/*
 * Takes create and update requests for one ProductListPerCustomer entry, plus a paged read.
 * addProductListPerCustomer and updateProductListPerCustomer both run
 * processProductListPerCustomer, which turns the request into a new or loaded entity and then
 * calls a fixed chain of setters; each setter checks one group of request fields against modules,
 * system settings and the billing method, and throws RestPreconditionFailedException with a code
 * when a rule fails. Prices and discounts become lists flagged 'I' or 'U'; contractServiceUpdate,
 * called last, stores everything, including mat ordering data. In add mode each field gets a value
 * or default; in update mode a field is written only when the request carries it (non-null, or
 * true for a boolean). The order matters, because later setters read values that earlier ones
 * wrote, such as billing method, soil count method and delayed even exchange.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.MatColor;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.MyDummyGroup;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDCustomerImageCarePrice;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDefResidualValueScheme;
import obvatia.dal.customer.PDGainLostReason;
import obvatia.dal.customer.PDMatColor;
import obvatia.dal.customer.PDMatOrderingInfo;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.dal.plant.PDBusinessUnitActivities;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.rest.PDProductListPerCustomerRest;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.MatColorTypeDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductDeliveryDayTypeDTO;
import obvatia.rest.gateway.dtos.ProductListPerCustomerRequestDTO;
import obvatia.rest.gateway.dtos.ProductListPerCustomerRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductListPerCustomerResponseDTO;
import obvatia.rest.gateway.dtos.RentDiscountTypeDTO;
import obvatia.rest.gateway.dtos.RentPriceTypeDTO;
import obvatia.rest.gateway.dtos.ReplacementPriceTypeDTO;
import obvatia.rest.gateway.dtos.SalesPriceTypeDTO;
import obvatia.rest.gateway.dtos.WashDiscountTypeDTO;
import obvatia.rest.gateway.dtos.WashPriceTypeDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Spring service bean. It keeps no per-request fields: all request state travels in the
 * ProductListPerCustomer object that each private step receives and changes.
 */
@Service
public class ProductListPerCustomerRestService extends GenericService {

  /**
   * Used only in contractServiceUpdate, where a non-null auto flag 13 is one of the conditions for
   * the quit-mat check.
   */
  private AppServerCache appServerCache;
  /**
   * Gives every module and system setting check in this class; each check asks it at the moment of
   * the check, so the same setting can be read several times in one request.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  private PDCustomerImageCarePrice pdCustomerImageCarePrice;
  /**
   * Used only to reload the stored BM6 row in determineInventoryMaintPercUsingBM6Factors.
   */
  private PDPLPCBM6 pdPLPCbm6;
  /**
   * Main data access for the entity: existence lookup, full load, lifespan check, finishing method
   * conflicts, BM6 factors and delivery variation recalculation.
   */
  private PDProductListPerCustomer pdProductListPerCustomer;
  private PDStandardDeliveryLine pdStandardDeliveryLine;
  private PDCustomer pdCustomer;
  private PDEmployee pdEmployee;
  private PDMatColor pdMatColor;
  private PDProductGroup pdProductGroup;
  private PDBusinessUnitActivities pdBusinessUnitActivities;
  private PDEmblemTemplate pdEmblemTemplate;
  private PDGainLostReason pdGainLossReason;
  private PDMatOrderingInfo pdMatOrderingInfo;
  private PDUniqueItem pdUniqueItem;
  private PDDefResidualValueScheme pdDefResidualValueScheme;
  private PDProductFinishingMethod pdProductFinishingMethod;
  /**
   * Shared helper that turns request codes into entities, throwing REST exceptions for unknown
   * codes, and validates date values from the request.
   */
  private RestServicesCommonMethods servicesUtils;
  /**
   * Used only by getProductListPerCustomer for the paged read.
   */
  private PDProductListPerCustomerRest pdProductListPerCustomerRest;

  /**
   * Runs the whole add or update. addMode true means the entity must not exist yet and every field
   * is set; false means it must exist and only supplied fields change. Nothing is stored before
   * the last step, plpcMatProcess, so any exception thrown earlier leaves the database as it was,
   * as far as the calls in this class go. The response carries "OK" only when no exception was
   * raised.
   */
  public GatewayResponseDTO processProductListPerCustomer(ProductListPerCustomerRequestDTO plpcType, boolean addMode)
      throws RestWebServicesException, ServerArchipelException {
    ProductListPerCustomer plpc = null;
    // Checks on the raw request come first, so mandatory, length and range errors are reported
    // before any database lookup.
    ProductListPerCustomerUtils.validateMandatoryRequestParam(plpcType);
    ProductListPerCustomerUtils.validateMaxLengthForRequestParam(plpcType);
    ProductListPerCustomerUtils.validateRangeForRequestParam(plpcType);
    // Resolves customer, product, finishing method, size, dates and billing method, and returns
    // either the loaded entity (update) or a new one with ID -1 (add).
    plpc = getPLPCFromRequest(plpcType, addMode);
    // MatOrderingInfo validation
    ProductListPerCustomerUtils.validateMatFromRequest(plpcType, plpc);
    // The product group must be loaded here, because checkBusinessUnitActivies reads its activity
    // and setPLPCResidualValueScheme reads its ID.
    pdProductGroup.loadInfo(plpc.getProduct().getProductGroup());
    checkBusinessUnitActivies(plpc);
    checkCustomerMasterAccount(plpc);
    billingMethodCheck(addMode, plpcType, plpc);
    ProductListPerCustomerUtils.setPLPSetChangesPerWeek(plpcType, addMode, plpc);
    // Captures the stored delayed even exchange value before the next line may overwrite it.
    // setPLPCDeeDeliveryScheme compares the two to see whether the value changed in this request.
    int plpcDEEDExistent = plpc.getDelayedEvenExchange();
    ProductListPerCustomerUtils.setPLPCDelayedEvenExchange(plpcType, addMode, plpc);
    rentPricePerFrequencyAction(plpcType, plpc, addMode);
    priceUsageAction(plpcType, plpc, addMode);
    chargeWashesOnlyForCOGAction(plpcType, plpc, addMode);
    ProductListPerCustomerUtils.setPLPCInfoForBM2(plpcType, addMode, plpc);
    setPLPCAutoReplacementDifference(plpcType, addMode, plpc);
    setPLPCInventoryBillingtype(plpcType, addMode, plpc);
    setPLPCChargeOverUse(plpcType, addMode, plpc);
    ProductListPerCustomerUtils.setPLPCPercAfterDepreciation(plpcType, addMode, plpc,
        systemSettingsAndModulesMgr.getFloatSettingValue("PERCAFTERDEPRECIATION").intValue());
    ProductListPerCustomerUtils.setPLPCChargeWashesPack(plpcType, addMode, plpc);
    setPLPCInvoiceFreqRelatedRentPrice(plpcType, addMode, plpc);
    ProductListPerCustomerUtils.setPLPCReturnStockAllowed(plpcType, addMode, plpc);
    ProductListPerCustomerUtils.setPLPCCleanCount(plpcType, addMode, plpc);
    ProductListPerCustomerUtils.setPLPCCodeUniquely(plpcType, addMode, plpc);
    ProductListPerCustomerUtils.setPLPCAutomaticSales(plpcType, addMode, plpc);
    // This check needs the automatic sales flag, so it must stay after setPLPCAutomaticSales.
    // Billing method 4 with COG value 4 is rejected unless automatic sales is on.
    if (plpc.getBillingMethod() == 4 && plpc.getChargeWashesOnlyForCOG() == 4 && !plpc.isAutomaticSales()) {
      throw new RestPreconditionFailedException("PLC105");
    }
    ProductListPerCustomerUtils.setPLPCCustomerRelated(plpcType, addMode, plpc);

    /* Set some values from requests */
    ProductListPerCustomerUtils.setPLPCValuesFromRequest(plpcType, addMode, plpc);
    setPLPCSeasonInfo(plpcType, addMode, plpc);
    ProductListPerCustomerUtils.setPLPCStraightEvenExchange(plpcType, addMode, plpc);
    ProductListPerCustomerUtils.setPLPCSoilCountMethod(plpcType, addMode, plpc);
    setPLPCinvWashOnSoilCount(plpcType, addMode, plpc);
    setPLPCResidualValueScheme(plpcType, addMode, plpc);
    setPLPCDeeDeliveryScheme(plpcType, addMode, plpc, plpcDEEDExistent);
    setPLPCDeliveryDays(plpcType, addMode, plpc);
    setPLPCspecificPutUpType(plpcType, addMode, plpc);
    setPLPCwashingProcess(plpcType, addMode, plpc);
    setPLPCfinishingCode(plpcType, addMode, plpc);
    setPLPCFreeQtyFrequency(plpcType, addMode, plpc);
    setPLPCEmblemTemplate(plpcType, addMode, plpc);
    setPLPCSalesPerson(plpcType, addMode, plpc);
    // Budget relevance can only become true when the BUDGETCONTROL module is active. On update, a
    // false or missing request value leaves the stored flag unchanged.
    if (addMode || plpcType.isBudgetRelevant()) {
      plpc.setBudgetRelevant(systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETCONTROL)
          && plpcType.isBudgetRelevant());
    }
    setPLPCWearerGarmentsBudgetValue(plpcType, addMode, plpc);
    // In add mode a missing EAN number is stored as -999. On update the stored number changes only
    // when the request carries one.
    if (addMode || plpcType.getEanNumber() != null) {
      plpc.setEANNumber(plpcType.getEanNumber() != null ? plpcType.getEanNumber().intValue() : -999);
    }
    // Only for updates of merchandise type 1 under an active billing method 6. This sets the SRC
    // method from BM6 factors; setPLPCSrcMethod below skips exactly this case, so the value is
    // kept.
    if (!addMode && plpc.getProduct().getTypeOfMerchandise() == 1
        && systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6) && plpc.getBillingMethod() == 6) {
      determineInventoryMaintPercUsingBM6Factors(plpc, plpcType);
    }
    // The SRC steps run in this order because frequency and charge rent read the SRC method that
    // setPLPCSrcMethod has just written.
    setPLPCSrcMethod(plpcType, addMode, plpc);
    ProductListPerCustomerUtils.setPLPCSrcPercentageSoilCount(plpcType, addMode, plpc);
    ProductListPerCustomerUtils.setPLPCSrcPercentageInventory(plpcType, addMode, plpc);
    ProductListPerCustomerUtils.setPLPCSrcQuantity(plpcType, addMode, plpc);
    ProductListPerCustomerUtils.setPLPCDeliverReplaceQty(plpcType, addMode, plpc);
    setPLPCSrcFrequency(plpcType, addMode, plpc);
    setPLPCSrcChargeRent(plpcType, addMode, plpc);
    // Reads the soil count method set earlier by setPLPCSoilCountMethod.
    setPLPCOnSiteInventoryCount(plpcType, addMode, plpc);
    setPLPCChargeResValueNewOnly(plpcType, plpc);
    setPLPCGainInfo(plpcType, addMode, plpc);
    depositStockAction(plpcType, plpc, addMode);
    imageCareAction(plpcType, plpc);
    // One date is used for every price, discount and reactivation check in the rest of this
    // request, so they all refer to the same day.
    Date currentDateSQL = Date.valueOf(LocalDate.now());
    setPLPCPrices(plpcType, currentDateSQL, plpc);
    // Last step: this decides about mat data and then stores the entity.
    plpcMatProcess(plpcType, addMode, currentDateSQL, plpc);
    GatewayResponseDTO response = new GatewayResponseDTO();
    response.setErrorCode("OK");
    return response;
  }

  /**
   * Builds the entity from the key fields. The end date is read and checked before the customer
   * lookup, so PLC016 and PLC015 come ahead of customer errors. The billing method is read before
   * the existence check so that an update can reject a change of billing method.
   */
  private ProductListPerCustomer getPLPCFromRequest(ProductListPerCustomerRequestDTO plpcType,
      boolean addMode)
      throws RestWebServicesException, ServerArchipelException {

    ProductListPerCustomer plpc;
    Date plpcDateActive = getPLPCDateActiveFromRequest(plpcType);

    Date plpcDateInactive = getPLPCDateInactiveFromRequest(plpcType);
    // A missing end date becomes the ABS max date, so only a supplied end date earlier than the
    // start date fails here. The same day for both passes, because only a result below zero
    // throws.
    if (ABSDateUtils.compareSQLDates(plpcDateInactive, plpcDateActive) < 0) {
      throw new RestPreconditionFailedException("PLC015");
    }
    Customer customer = getCustomerForPLPC(plpcType, plpcDateActive);
    Product product = getPLPCProduct(plpcType);
    FinishingMethod finishingMethod = getPLPCFinishingMethod(plpcType, product);
    // The size is resolved for this product's ID, so a size code that belongs to a different
    // product does not resolve.
    SizeDefinition size = servicesUtils.retrieveSizeDefinitionFromRequest(plpcType.getSizeDefinitionCode(), true, false, product.getID());
    // On update, -1 means no billing method was sent, and the check below is then skipped.
    int billingMethod = getPLPCBillingMethodFromRequest(plpcType, addMode);
    // check if PLPC already exists for provided keys
    plpc = getPLPC(plpcType, addMode, plpcDateActive, customer, product, finishingMethod, size);
    if (!addMode && (billingMethod != -1) && plpc.getBillingMethod() != billingMethod) {
      throw new RestPreconditionFailedException("PLC017"); // "Billing method can't be changed for
                                                           // existing PLPC"
    }
    // On update the stored row is loaded fully. The request dates then replace the loaded ones
    // only when they were sent; otherwise the stored lifespan stays.
    if (!addMode) {
      pdProductListPerCustomer.loadInfo(plpc);
      if (plpcType.getDateActive() != null) {
        plpc.setDateActive(plpcDateActive);
      }
      if (plpcType.getDateInactive() != null) {
        plpc.setDateInactive(plpcDateInactive);
      }
    } else {
      // A new entity starts with ID -1. contractServiceUpdate replaces it with the stored ID, and
      // setPLPCChargeResValueNewOnly relies on the ID being negative until then.
      plpc = new ProductListPerCustomer(-1L);
      plpc.setDateActive(plpcDateActive);
      plpc.setDateInactive(plpcDateInactive);
      plpc.setBillingMethod(billingMethod);
      // The BM6 holder is created whenever the module is active, even for other billing methods,
      // with an empty delivery day list, so later BM6 code finds the holder in place.
      if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6)) {
        plpc.setPlpcBM6(new PLPCBM6(plpc.getID()));
        plpc.getPlpcBM6().setPlpcBM6DelDays(new ArrayList());
      }
    }
    // Set after loadInfo, so the objects resolved from the request replace whatever the load put
    // there.
    plpc.setCustomer(customer);
    plpc.setProduct(product);
    plpc.setSizeDefinition(size);
    plpc.setFinishingMethod(finishingMethod);
    // Any ServerArchipelException from the lifespan check turns into PLC043, and the original
    // message is not passed on.
    try {
      pdProductListPerCustomer.checkLifespan(plpc);
    } catch (ServerArchipelException sae) {
      throw new RestPreconditionFailedException("PLC043"); // "Insufficient Lifespan"
    }

    return plpc;
  }

  /**
   * Needs the product group loaded with its activity (see processProductListPerCustomer). If no
   * business unit activity links that activity to the customer's default business unit, the
   * request fails with PLC004.
   */
  private void checkBusinessUnitActivies(ProductListPerCustomer plpc)
      throws ServerArchipelException, RestPreconditionFailedException {
    BusinessUnitActivities bua = this.pdBusinessUnitActivities.loadBUA(plpc.getProduct()
        .getProductGroup().getActivity().getID(),
        plpc.getCustomer().getDefaultBU().getID());
    if (bua == null) {
      throw new RestPreconditionFailedException("PLC004");
    }
  }

  /**
   * The finishing method is resolved from its code first. The pairing with the product is checked
   * only when the product has a positive ID.
   */
  private FinishingMethod getPLPCFinishingMethod(ProductListPerCustomerRequestDTO plpcType, Product product)
      throws RestPreconditionFailedException, ServerArchipelException, RestBadRequestException {
    FinishingMethod finishingMethod = servicesUtils.retrieveFinishingMethodFromRequest(plpcType.getFinishingMethodCode(), true, true);
    if (product.getID() > 0 && !this.pdProductFinishingMethod.existsFinMethodSize(product.getID(),
        finishingMethod.getID())) {
      throw new RestPreconditionFailedException("PRD113"); // "This combination of product,<br>
                                                           // finishing method doesn't exist!"
    }
    return finishingMethod;
  }

  private Product getPLPCProduct(ProductListPerCustomerRequestDTO plpcType)
      throws RestPreconditionFailedException, ServerArchipelException, RestBadRequestException {
    Product product = servicesUtils.retrieveProductFromRequest(plpcType.getProductCode(), true, -1L);
    // Products of merchandise type 5 cannot get an entry at all, and are rejected with PLC109.
    if (product.getTypeOfMerchandise() == 5) {
      throw new RestPreconditionFailedException("PRD109");
    }
    return product;
  }

  /**
   * Looks up an entry for the same customer, product, size and finishing method at the start date.
   * The last flag tells the lookup whether a start date was sent. Add mode returns null on
   * success, because an existing entry throws ABS001; update mode always returns a non-null entry,
   * because a missing one throws ABS002.
   */
  private ProductListPerCustomer getPLPC(ProductListPerCustomerRequestDTO plpcType, boolean addMode, Date plpcDateActive,
      Customer customer, Product product, FinishingMethod finishingMethod, SizeDefinition size)
      throws ServerArchipelException, RestPreconditionFailedException {
    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(plpcDateActive,
        customer.getID(),
        product.getID(),
        size.getID(),
        finishingMethod.getID(), -1, false, false, plpcType.getDateActive() != null);
    if (addMode && plpc != null) {
      throw new RestPreconditionFailedException("ABS001");// ABS001 Entity already exists!
    }
    if (!addMode && plpc == null) {
      throw new RestPreconditionFailedException("ABS002");// ABS002 Entity does not exist!
    }
    return plpc;
  }

  /**
   * Gain reason and gain competitor follow the usual write rule. A blank competitor code on update
   * is not looked up, so it clears the stored competitor to null; the same happens in add mode
   * when the code is absent.
   */
  private void setPLPCGainInfo(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc) throws RestWebServicesException, ServerArchipelException {
    GainLostReason gainLostReason = servicesUtils.retrieveGainReasonCodeFromRequest(plpcType.getGainReasonCode(), true);

    if (addMode || plpcType.getGainReasonCode() != null) {
      plpc.setGainReason(gainLostReason);
    }
    String gainCompetitorCode = plpcType.getGainCompetitorCode();
    Competitor gainCompetitor = null;
    if (gainCompetitorCode != null && !"".equals(gainCompetitorCode.trim())) {
      gainCompetitor = servicesUtils.retrieveCompetitorCodeFromRequest(gainCompetitorCode);
    }
    if (addMode || plpcType.getGainCompetitorCode() != null) {
      plpc.setGainedFrom(gainCompetitor);
    }
    // Loss reason and loss competitor are handled only when the entry has a real end date, meaning
    // one that differs from the ABS max date. For an open-ended entry, loss data in the request is
    // ignored.
    if (ABSDateUtils.compareSQLDates(plpc.getDateInactive(), ABSDateUtils.getABSMaxDate()) != 0) {
      gainLossReasonAction(plpcType, plpc, addMode);
      ProductListPerCustomerUtils.lossCompetitorAction(plpcType, plpc, addMode);
    }

  }

  private void setPLPCChargeResValueNewOnly(ProductListPerCustomerRequestDTO plpcType,
      ProductListPerCustomer plpc) throws ServerArchipelException {
    int ssChargeResValueForGrade = systemSettingsAndModulesMgr.getIntSettingValue("CHARGERESVALUEFORGRADE");
    // Setting value 0 always gives false. Value 1 gives true whenever the customer charges
    // residual value. Any other value follows the request flag. Example: setting 2, customer
    // charges residual value, request false gives false.
    boolean chargeResValueNewOnly = ssChargeResValueForGrade != 0 && plpc.getCustomer().isChargeResidualValue()
        && (plpcType.isChargeResValueNewOnly() || ssChargeResValueForGrade == 1);
    // A new PLPC still has a negative ID here. On update only a true request writes the flag.
    if (plpc.getID() < 0 || plpcType.isChargeResValueNewOnly()) {
      plpc.setChargeResValueNewOnly(chargeResValueNewOnly);
    }
  }

  private void setPLPCOnSiteInventoryCount(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc) throws ServerArchipelException {
    // A true request value wins; otherwise the DEFAULTONSITEINVCOUNT setting supplies the default.
    boolean onSiteInventoryCount = plpcType.isOnSiteInventoryCount() ? plpcType.isOnSiteInventoryCount()
        : systemSettingsAndModulesMgr.getBooleanSettingValue("DEFAULTONSITEINVCOUNT");
    Product product = plpc.getProduct();
    // The flag is forced off when the soil count method is 0 or the product's merchandise type is
    // not 1 or 2. Example on update: request true with soil count method 0 writes false.
    if (plpc.getSoilCountMethod() == 0 || (product.getTypeOfMerchandise() != 1 && product.getTypeOfMerchandise() != 2)) {
      onSiteInventoryCount = false;
    }
    // On update only a true request writes the value, so a request cannot switch the flag from
    // true to false.
    if (addMode || plpcType.isOnSiteInventoryCount()) {
      plpc.setOnSiteInventoryCount(onSiteInventoryCount);
    }
  }

  private void setPLPCSrcChargeRent(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc)
      throws RestPreconditionFailedException {
    // SRC charge rent applies only with the SRCRENT module and a non-zero SRC method. A missing
    // value counts as 0, and only 0 and 1 pass. In any other case a new entry gets 0 and an update
    // leaves the stored value.
    if (this.systemSettingsAndModulesMgr.hasModule(ABSModules.SRCRENT) && plpc.getSrcMethod() != 0) {
      int srcChargeRent = plpcType.getSrcChargeRent() != null ? plpcType.getSrcChargeRent().intValue() : 0;
      if (srcChargeRent < 0 || srcChargeRent > 1) {
        throw new RestPreconditionFailedException("PLC084"); // "The SRC charge rent must be between 0 and 1"
      }
      if (addMode || plpcType.getSrcChargeRent() != null) {
        plpc.setSrcChargeRent(srcChargeRent);
      }
    } else if (addMode) {
      plpc.setSrcChargeRent(0);
    }
  }

  private void setPLPCSrcFrequency(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc)
      throws ServerArchipelException, RestPreconditionFailedException {
    // Only SRC methods 2 and 3 use a frequency. The default comes from the SRCFREQUENCY setting
    // and goes through the same 1 to 3 check, so a setting outside that range makes every request
    // without a frequency fail with PLC083.
    if (plpc.getSrcMethod() == 2 || plpc.getSrcMethod() == 3) {
      int srcFrequency = plpcType.getSrcFrequency() != null ? plpcType.getSrcFrequency().intValue()
          : systemSettingsAndModulesMgr.getIntSettingValue("SRCFREQUENCY");
      if (srcFrequency < 1 || srcFrequency > 3) {
        throw new RestPreconditionFailedException("PLC083"); // "The SRC frequency must be between 1 and 3"
      }
      if (addMode || plpcType.getSrcFrequency() != null) {
        plpc.setSrcFrequency(srcFrequency);
      }
    }
  }

  /**
   * Only merchandise type 1 gets an SRC method here; for other products the method returns at once
   * and nothing is written.
   */
  private void setPLPCSrcMethod(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc) throws ServerArchipelException, RestPreconditionFailedException {
    Product product = plpc.getProduct();
    if (product.getTypeOfMerchandise() != 1) {
      return;
    }
    int defaultSrcMethod = 0;
    // The default is 0, unless the product has a positive auto replacement value, in which case
    // the REPLACEMENTMETHOD setting supplies it.
    if (product.getAutoReplacement() > 0) {
      defaultSrcMethod = systemSettingsAndModulesMgr.getIntSettingValue("REPLACEMENTMETHOD");
    }
    // Billing method 6 under an active module is skipped, because
    // determineInventoryMaintPercUsingBM6Factors sets the SRC method for that case.
    if (!systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6) || plpc.getBillingMethod() != 6) {
      int srcMethod = plpcType.getSrcMethod() != null ? plpcType.getSrcMethod().intValue() : defaultSrcMethod;
      if (srcMethod < 0 || srcMethod > 3) {
        throw new RestPreconditionFailedException("PLC078"); // "The SRC method must be between 0 and 3 "
      }
      // The range check runs on the requested value first; the override follows. Example: request
      // 3 with auto replacement difference on passes the check and is then stored as 0.
      if (plpc.isAutoReplacementDifference()) {
        srcMethod = 0;
      }
      // Checked after the override, so an auto replacement difference entry never reaches PLC079.
      if (srcMethod == 1 && plpc.getSoilCountMethod() != 0) {
        throw new RestPreconditionFailedException("PLC079"); // "The SRC method 1 is only applicable for Soil Count Method 0"
      }
      if (addMode || plpcType.getSrcMethod() != null) {
        plpc.setSrcMethod(srcMethod);
      }
    }
  }

  /**
   * Only when the WEARERGARMENTSBUDGET module is active and the customer uses a wearer garments
   * budget. A missing value counts as 0, and the accepted range is 0 to 9999.
   */
  private void setPLPCWearerGarmentsBudgetValue(ProductListPerCustomerRequestDTO plpcType,
      boolean addMode, ProductListPerCustomer plpc) throws RestPreconditionFailedException {
    if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)
        && plpc.getCustomer().isWearerGarmentsBudget()) {
      int wearerGarmentBudgetValue = plpcType.getWearerGarmentsBudgetValue() != null
          ? plpcType.getWearerGarmentsBudgetValue().intValue() : 0;
      if (wearerGarmentBudgetValue < 0 || wearerGarmentBudgetValue > 9999) {
        throw new RestPreconditionFailedException("PLC077"); // "The Wearer Garments Budget must be between 0 and 9999 "
      }
      if (addMode || plpcType.getWearerGarmentsBudgetValue() != null) {
        plpc.setWearerGarmentsBudgetValue(wearerGarmentBudgetValue);
      }
    }
  }

  private void setPLPCEmblemTemplate(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc)
      throws ServerArchipelException, RestPreconditionFailedException {
    String emblemTemplateCode = plpcType.getEmblemTemplateCode();
    EmblemTemplate emblemTemplate = null;
    // Only merchandise type 2 with a non-blank code is looked up. The template is found by its
    // code together with the entry's customer, so a code that exists only for another customer
    // gives an ID of 0 or less and fails with PLC034.
    if (plpc.getProduct().getTypeOfMerchandise() == 2 && emblemTemplateCode != null
        && !"".equals(emblemTemplateCode.trim())) {
      emblemTemplate = new EmblemTemplate();
      emblemTemplate.setCustomer(plpc.getCustomer());
      emblemTemplate.setCode(emblemTemplateCode);
      long emblemTemplateID = this.pdEmblemTemplate.getUnique(emblemTemplate);
      if (emblemTemplateID <= 0) {
        throw new RestPreconditionFailedException("PLC034"); // "Emblem template not found!"
      } else {
        emblemTemplate.setID(emblemTemplateID);
      }
    }
    // A blank or non-garment code still counts as supplied, so on update it clears the stored
    // template to null.
    if (addMode || plpcType.getEmblemTemplateCode() != null) {
      plpc.setEmblemTemplate(emblemTemplate);
    }
  }

  /**
   * setPLPCQtyFreeOfCharge must run first: the condition below reads the quantity it may have just
   * written, and its return value saves reading the setting again.
   */
  private void setPLPCFreeQtyFrequency(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc)
      throws ServerArchipelException, RestPreconditionFailedException {
    Customer customer = plpc.getCustomer();
    boolean ssFreeOfChargeInCplPerDate = setPLPCQtyFreeOfCharge(plpcType, addMode, customer, plpc);
    // A frequency is kept only when the customer's split invoices value is not 2, the
    // FREEOFCHARGEINCPLPERDATE setting is off, and the quantity free of charge is above 0. On
    // update that quantity may be the stored one when the request omits it.
    if (!(customer.getSplitInvoices() == 2 || ssFreeOfChargeInCplPerDate) && plpc.getQtyFreeOfCharge() > 0) {
      int freeQtyFrequency = plpcType.getFreeQtyFrequency() != null ? plpcType.getFreeQtyFrequency().intValue() : 0;
      if (freeQtyFrequency < 0 || freeQtyFrequency > 1) {
        throw new RestPreconditionFailedException("PLC076"); // "The Free Quantity Frequency must be 0 or 1"
      }
      if (addMode || plpcType.getFreeQtyFrequency() != null) {
        plpc.setFreeQtyFrequency(freeQtyFrequency);
      }
    } else if (addMode) {
      plpc.setFreeQtyFrequency(0);
    }
  }

  private boolean setPLPCQtyFreeOfCharge(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      Customer customer,
      ProductListPerCustomer plpc) throws ServerArchipelException, RestPreconditionFailedException {
    boolean ssFreeOfChargeInCplPerDate = systemSettingsAndModulesMgr.getBooleanSettingValue("FREEOFCHARGEINCPLPERDATE");
    // Same gate as the frequency: the quantity applies only when split invoices is not 2 and the
    // setting is off. A missing value counts as 0; the accepted range is 0 to 99999.
    if (!(customer.getSplitInvoices() == 2 || ssFreeOfChargeInCplPerDate)) {
      int qtyFreeOfCharge = plpcType.getQtyFreeOfCharge() != null ? plpcType.getQtyFreeOfCharge().intValue() : 0;
      if (qtyFreeOfCharge < 0 || qtyFreeOfCharge > 99999) {
        throw new RestPreconditionFailedException("PLC075"); // "The Quantity Free of Charge must be between 0 and 99999"
      }
      if (addMode || plpcType.getQtyFreeOfCharge() != null) {
        plpc.setQtyFreeOfCharge(qtyFreeOfCharge);
      }
    } else if (addMode) {
      plpc.setQtyFreeOfCharge(0);
    }
    return ssFreeOfChargeInCplPerDate;
  }

  private void setPLPCfinishingCode(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc)
      throws RestPreconditionFailedException, ServerArchipelException {
    String finishingCodeStr = plpcType.getFinishingCode();
    FinishingCode finishingCode = null;
    // Only garment products (merchandise type 2) with a non-blank code are resolved; any other
    // supplied code is written as null.
    if (plpc.getProduct().getTypeOfMerchandise() == 2 && finishingCodeStr != null
        && !"".equalsIgnoreCase(finishingCodeStr.trim())) {
      finishingCode = servicesUtils.retrieveFinishingCode(finishingCodeStr, true, true);
    }
    if (addMode || plpcType.getFinishingCode() != null) {
      plpc.setFinishingCode(finishingCode);
    }
  }

  private void setPLPCwashingProcess(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc) throws RestPreconditionFailedException, ServerArchipelException {
    String washingProcessCode = plpcType.getWashingProcessCode();
    WashingProcess washingProcess = null;
    // An empty code leaves the washing process null, and on update an empty but non-null code
    // clears the stored process.
    if (!ABSStringUtils.isEmpty(washingProcessCode)) {
      washingProcess = servicesUtils.retrieveWashingProcess(washingProcessCode);
    }

    if (addMode || plpcType.getWashingProcessCode() != null) {
      plpc.setWashProcess(washingProcess);
    }
  }

  private void setPLPCspecificPutUpType(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc) throws RestPreconditionFailedException {
    // A missing value counts as 0. Value 4 needs the MATSTORAGE module and a product that does not
    // store an active stock location; value 5 needs the PACKERS module.
    int specificPutUpType = plpcType.getSpecificPutUpType() != null ? plpcType.getSpecificPutUpType().intValue() : 0;
    if (specificPutUpType < 0 || specificPutUpType > 5) {
      throw new RestPreconditionFailedException("PLC072"); // "The specificPutUpType must be between 0 and 5"
    }
    if (specificPutUpType == 4 && (!systemSettingsAndModulesMgr.hasModule(ABSModules.MATSTORAGE)
        || plpc.getProduct().isStoreActiveStockLocation())) {
      throw new RestPreconditionFailedException("PLC073");
    }

    if (specificPutUpType == 5 && !systemSettingsAndModulesMgr.hasModule(ABSModules.PACKERS)) {
      throw new RestPreconditionFailedException("PLC074"); // "This putUpType = 5 can only be chosen if packers module is active"
    }

    if (addMode || plpcType.getSpecificPutUpType() != null) {
      plpc.setSpecificPutUpType(specificPutUpType);
    }
  }

  /**
   * Chooses the delivery days from the customer's garment or linen days, which getCustomerForPLPC
   * loaded. A new entry always starts with an empty list, so it ends with no days when the request
   * carries none.
   */
  private void setPLPCDeliveryDays(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc)
      throws ServerArchipelException, RestPreconditionFailedException {
    if (addMode) {
      plpc.setDeliveryDays(new ArrayList());
    }

    // With no delivery day list in the request, an update keeps the stored days and an add keeps
    // the empty list set just above.
    if (plpcType.getProductDeliveryDayType() == null) {
      return;
    }
    Customer customer = plpc.getCustomer();
    // Merchandise type 2 uses the customer's garment delivery days; every other type uses the
    // linen days.
    List<DeliveryDay> custDeliveryDays = ((plpc.getProduct().getTypeOfMerchandise() == 2)
        ? customer.getGarmentDeliveryDays() : customer.getLinenDeliveryDays());
    if (custDeliveryDays == null) {
      custDeliveryDays = new ArrayList();
    }

    // Only with the DELIVERYDAYS_US setting on and a non-zero delayed even exchange are the
    // request days checked one by one. Otherwise, once any list is sent, even an empty one, the
    // whole customer list is copied.
    if (systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYDAYS_US")
        && plpc.getDelayedEvenExchange() != 0) {
      List<DeliveryDay> deliveryDays = new ArrayList<>();
      for (ProductDeliveryDayTypeDTO pddt : plpcType.getProductDeliveryDayType()) {
        if (pddt.getDayNumber() == null) {
          throw new RestPreconditionFailedException("PLC070");// "The product Delivery Days is missing!"
        }
        if ((pddt.getDeliveryType() == null)
            || (!("B".equals(pddt.getDeliveryType()) || "D".equals(pddt.getDeliveryType())))) {
          throw new RestPreconditionFailedException("PLC071");// "The DeliveryType is missing or it has unexceptable values!"
        }

        // The lambda below needs an effectively final variable, and custDeliveryDays may have been
        // reassigned above, so a final copy is made.
        final List<DeliveryDay> finalCustDeliveryDays = custDeliveryDays;
        boolean custDelDayFound = finalCustDeliveryDays.stream()
            .anyMatch(custDay -> custDay.getDayNumber() == pddt.getDayNumber().intValue());
        if (!custDelDayFound) {
          throw new RestPreconditionFailedException("PLC032");// "Day not available in customer delivery days!"
        }
        // On update the stored day with the same day number decides the flag: 'U' when one exists,
        // 'I' otherwise.
        DeliveryDay dd = null;
        if (!addMode && (plpc.getDeliveryDays() != null)) {
          final List<DeliveryDay> prDeliveryDays = plpc.getDeliveryDays();
          dd = prDeliveryDays.stream()
              .filter(d -> d.getDayNumber() == pddt.getDayNumber().intValue())
              .findFirst()
              .orElse(null);
        }
        // Only B and D pass the earlier check, so any requested day that is already stored with
        // type 'P' is rejected here.
        if ((dd != null) && (dd.getDeliveryType() == 'P') && !"P".equals(pddt.getDeliveryType())) {
          throw new RestPreconditionFailedException("PLC033");// "This delivery day is assigned to an distribution point! You may not uncheck this delivery day!"
        }
        DeliveryDay delDay = new DeliveryDay(new Day(pddt.getDayNumber().intValue()));
        delDay.setDeliveryType(pddt.getDeliveryType().charAt(0));
        delDay.setDayNumber(pddt.getDayNumber().byteValue());
        delDay.setDbFlag((dd != null) ? 'U' : 'I');
        deliveryDays.add(delDay);

      }
      /*
       * Without specific delivery days, BM6 falls back to the customer delivery days.
       */
      if (deliveryDays.isEmpty() && systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6)) {
        // The fallback uses the customer's list object itself, not a copy of it.
        deliveryDays = custDeliveryDays;
      }
      plpc.setDeliveryDays(deliveryDays);

    } else {
      plpc.setDeliveryDays(custDeliveryDays);
    }
  }

  private void setPLPCDeeDeliveryScheme(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc,
      int plpcDEEDExistent) throws RestPreconditionFailedException, ServerArchipelException {
    DeliveryScheme deeDeliveryScheme = null;
    String deeDeliverySchemeCode = plpcType.getDeeDeliverySchemeCode();
    // A scheme code is needed only when delayed even exchange is 7 and either the entry is new or
    // the value changed in this request, compared with the value captured before
    // setPLPCDelayedEvenExchange. In that case a missing code fails with PLC103.
    if (plpc.getDelayedEvenExchange() == 7 && (addMode || (plpcDEEDExistent != plpc.getDelayedEvenExchange()))) {
      if (ABSStringUtils.isEmpty(deeDeliverySchemeCode)) {
        throw new RestPreconditionFailedException("PLC103"); // "The Dee Delivery Scheme is missing!"
      }
      // The scheme is resolved for this entry's customer.
      deeDeliveryScheme = servicesUtils.retrieveDeliveryScheme(deeDeliverySchemeCode, plpc.getCustomer().getID());
    }

    if (addMode || plpcType.getDeeDeliverySchemeCode() != null) {
      plpc.setDeeDeliveryScheme(deeDeliveryScheme);
    }
  }

  private void setPLPCResidualValueScheme(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc) throws ServerArchipelException, RestPreconditionFailedException {

    ResidualValueScheme residualValueScheme = null;
    String resiualValueSchemeCode = plpcType.getResidualValueSchemeCode();

    // Billing method 5 never gets a residual value scheme, so it stays null and is written in add
    // mode or when a code is sent.
    if (plpc.getBillingMethod() != 5) {
      DefResidualValueScheme def = this.pdDefResidualValueScheme.getDefaultResidualValueScheme(
          plpc.getCustomer().getMarketSegment().getID(),
          plpc.getProduct().getProductGroup().getID());
      // A default scheme for the customer's market segment and the product group takes priority
      // over a requested code when it has a scheme and is not flagged use-as-default. Only after
      // that does the requested code count. Billing method 6 under the module with no code at all
      // fails with ABS007.
      if (def != null && !def.isUseAsDefault() && def.getResidualValueScheme() != null) {
        residualValueScheme = def.getResidualValueScheme();
      } else if (plpcType.getResidualValueSchemeCode() != null && !ABSStringUtils.isEmpty(resiualValueSchemeCode)) {
        residualValueScheme = servicesUtils.retrieveResidualValueScheme(resiualValueSchemeCode);
      } else if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6) && plpc.getBillingMethod() == 6
          && (plpcType.getResidualValueSchemeCode() == null)) {
        throw new RestPreconditionFailedException("ABS007");// mandatory error
      }
    }
    if (addMode || plpcType.getResidualValueSchemeCode() != null) {
      plpc.setResidualValueScheme(residualValueScheme);
    }
  }

  private void setPLPCinvWashOnSoilCount(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc) throws ServerArchipelException, RestPreconditionFailedException {
    boolean invWashOnSoilCount = plpcType.isInvWashOnSoilCount();
    Product product = plpc.getProduct();
    // The flag is possible only for billing method 3, merchandise type 1 or 2, a non-zero soil
    // count method and a customer with soil count. Everything else forces false.
    if (plpc.getBillingMethod() == 3 && (product.getTypeOfMerchandise() == 1 || product.getTypeOfMerchandise() == 2)
        && plpc.getSoilCountMethod() != 0 && plpc.getCustomer().isSoilCount()) {
      // A false request falls back to the INVWASHBASEDONSOILCOUNT setting, so the setting can
      // switch the flag on even though the request did not.
      if (!plpcType.isInvWashOnSoilCount()) {
        invWashOnSoilCount = systemSettingsAndModulesMgr.getBooleanSettingValue("INVWASHBASEDONSOILCOUNT");
      }
      // When the flag ends up true, no other finishing method may already use it for the same
      // customer, product and size in an overlapping lifespan. The entry's own ID is passed, so
      // the entry is not counted against itself.
      if (invWashOnSoilCount && pdProductListPerCustomer.existsAnotherFinMethodForInvWashBasedOnSoil(plpc.getCustomer()
          .getID(),
          plpc.getProduct().getID(),
          plpc.getSizeDefinition().getID(),
          plpc.getFinishingMethod().getID(),
          plpc.getDateActive(),
          plpc.getDateInactive(),
          plpc.getID())) {
        throw new RestPreconditionFailedException("PLC020");// "A combination of Product, SizeDefinition, Customer, FinishingMethod and
                                                            // LifeSpan already exists!<br>
                                                            // Multiple finishing methods per product/size combination and baseflag are not
                                                            // allowed!"
      }
    } else {
      invWashOnSoilCount = false;
    }
    // On update the value is written only when the request is true, yet the value written can
    // still be false once the conditions above fail.
    if (addMode || plpcType.isInvWashOnSoilCount()) {
      plpc.setInvWashBasedOnSoil(invWashOnSoilCount);
    }
  }

  private void setPLPCSeasonInfo(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc)
      throws RestPreconditionFailedException, ServerArchipelException {
    SeasonType seasonType = null;
    String seasonTypeCode = plpcType.getSeasonTypeCode();
    Product product = plpc.getProduct();
    // The season type is resolved only for merchandise types 1 and 2 with a non-empty code; other
    // supplied codes are written as null.
    if ((product.getTypeOfMerchandise() == 2 /* garment */ || product.getTypeOfMerchandise() == 1/* linens */) &&
        (plpcType.getSeasonTypeCode() != null && !ABSStringUtils.isEmpty(seasonTypeCode))) {
      seasonType = servicesUtils.retrieveSeasonType(seasonTypeCode);
    }
    if (addMode || plpcType.getSeasonTypeCode() != null) {
      plpc.setSeasonType(seasonType);
    }

    // Charging rent in the inactive season needs both a season type and a true request. On update
    // only a true request writes the result.
    boolean chargeRentInActiveSeason = plpcType.isChargeRentInActiveSeason();
    if (seasonType == null || !plpcType.isChargeRentInActiveSeason()) {
      chargeRentInActiveSeason = false;
    }
    if (addMode || plpcType.isChargeRentInActiveSeason()) {
      plpc.setChargeRentInactiveSeason(chargeRentInActiveSeason);
    }
  }

  private void setPLPCSalesPerson(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc)
      throws ServerArchipelException, RestPreconditionFailedException {
    long salesEmployeeNumber = -1;
    if (plpcType.getSalesEmployeeNumber() != null) {
      salesEmployeeNumber = plpcType.getSalesEmployeeNumber();
    }
    Employee salesEmployee = null;
    // The employee is looked up only with the KEEPSALESPERSON setting on, by number within the
    // plant of the customer's default business unit. With the setting off, salesEmployee stays
    // null and is written whenever a number is sent.
    if (systemSettingsAndModulesMgr.getBooleanSettingValue("KEEPSALESPERSON") &&
        (plpcType.getSalesEmployeeNumber() != null)) {
      salesEmployee = pdEmployee.getEmployeeForNumberAndPlantOfBU(
          salesEmployeeNumber,
          plpc.getCustomer().getDefaultBU().getID(),
          true);
      if (salesEmployee == null) {
        throw new RestPreconditionFailedException("PLC035"); // "Sales employee not found!"
      }
    }
    if (addMode || plpcType.getSalesEmployeeNumber() != null) {
      plpc.setSalesPerson(salesEmployee);
    }
  }

  private void plpcMatProcess(ProductListPerCustomerRequestDTO plpcType, boolean addMode, Date currentDate,
      ProductListPerCustomer plpc) throws ServerArchipelException, RestPreconditionFailedException {
    Product product = plpc.getProduct();
    SizeDefinition size = plpc.getSizeDefinition();
    // Mat data is handled only for merchandise type 1, a size code other than "*", and a request
    // that carries a mat ordering info type. In every other case the entry is stored without mat
    // data and the method returns.
    boolean isMatProvided = product.getTypeOfMerchandise() == 1 && !size.getCode().equals("*")
        && plpcType.getMatOrderingInfoType() != null;

    MatOrderingInfo matOrderingInfo = null;
    List<MatColor> matColors = null;
    if (!isMatProvided) {
      contractServiceUpdate(currentDate, plpc.getCustomer(), plpc, product, size, plpc.getFinishingMethod(), addMode,
          matOrderingInfo, matColors, false);
      return;
    }

    boolean matOrderingInfoNeedsToBeCreated = true;
    // On update the stored mat ordering info for this entry is loaded. If none exists, a new one
    // is built and all of its fields get defaults, as in add mode.
    if (!addMode) {
      matOrderingInfo = pdMatOrderingInfo.getMatOrderingInfo(plpc.getID(), false);
      matOrderingInfoNeedsToBeCreated = (matOrderingInfo == null);
    }

    if (matOrderingInfoNeedsToBeCreated) {
      // For a new entry the ID is still -1 here, because contractServiceUpdate assigns the real ID
      // later.
      matOrderingInfo = new MatOrderingInfo(plpc.getID());
    }
    matOrderingInfo.setProductListPerCustomer(plpc);

    // The type is always written, even on update, because reaching this point requires a non-null
    // type.
    matOrderingInfo.setMatOrderingInfoType(plpcType.getMatOrderingInfoType() != null
        ? plpcType.getMatOrderingInfoType().intValue() : 0);

    // A new mat ordering info gets customization reason 1 when none is sent; an existing one
    // changes only when a reason is sent.
    if (matOrderingInfoNeedsToBeCreated || plpcType.getMatCustomizationReason() != null) {
      matOrderingInfo.setCustomizationReason(plpcType.getMatCustomizationReason() != null
          ? plpcType.getMatCustomizationReason().intValue() : 1);
    }

    setPLPCMatQualityGrade(plpcType, matOrderingInfo, matOrderingInfoNeedsToBeCreated);

    // The product's own supplier is the default. A supplied number of 0 or less is not looked up,
    // so on update it writes the product's supplier back.
    Supplier matSupplier = product.getSupplier();
    if (plpcType.getMatSupplierNumber() != null && plpcType.getMatSupplierNumber() > 0) {
      matSupplier = servicesUtils.retrieveSupplier(plpcType.getMatSupplierNumber());
    }
    if (matOrderingInfoNeedsToBeCreated || plpcType.getMatSupplierNumber() != null) {
      matOrderingInfo.setSupplier(matSupplier);
    }

    // Backing and border width both default to 1 for a new mat ordering info, and change on update
    // only when sent.
    int matBacking = plpcType.getMatBacking() != null ? plpcType.getMatBacking().intValue() : 1;
    if (matOrderingInfoNeedsToBeCreated || plpcType.getMatBacking() != null) {
      matOrderingInfo.setBacking(matBacking);
    }

    int matBorderWidth = plpcType.getMatBorderWidth() != null ? plpcType.getMatBorderWidth().intValue() : 1;
    if (matOrderingInfoNeedsToBeCreated || plpcType.getMatBorderWidth() != null) {
      matOrderingInfo.setBorderWidth(matBorderWidth);
    }

    ProductListPerCustomerUtils.setPLPCMatMaterialInfo(plpcType, matOrderingInfo, matOrderingInfoNeedsToBeCreated);
    ProductListPerCustomerUtils.setPLPCMatLogoInfo(plpcType, matOrderingInfo, matOrderingInfoNeedsToBeCreated);
    matColors = matColorTypeAction(plpcType, plpc, matOrderingInfo, matColors, matOrderingInfoNeedsToBeCreated);

    contractServiceUpdate(currentDate, plpc.getCustomer(), plpc, product, size, plpc.getFinishingMethod(), addMode,
        matOrderingInfo, matColors, matOrderingInfoNeedsToBeCreated);

  }

  /**
   * Resolves the mat quality grade: a non-empty code is looked up, anything else takes the default
   * grade.
   */
  private void setPLPCMatQualityGrade(ProductListPerCustomerRequestDTO plpcType,
      MatOrderingInfo matOrderingInfo, boolean matOrderingInfoNeedsToBeCreated)
      throws RestPreconditionFailedException, ServerArchipelException {
    String matGradeCode = plpcType.getMatGradeCode();
    QualityGrade matQualityGrade = null;
    // The default grade is fetched whenever the code is null or empty, even on an update that will
    // not write it, so a missing default grade makes such requests fail with PLC087.
    if (matGradeCode != null && !"".equalsIgnoreCase(matGradeCode)) {
      matQualityGrade = servicesUtils.retrieveQualityGradeFromRequest(matGradeCode, false);
    } else {
      matQualityGrade = getDefaultMatQualityGrade();
    }
    if (matOrderingInfoNeedsToBeCreated || plpcType.getMatGradeCode() != null) {
      matOrderingInfo.setQualityGrade(matQualityGrade);
    }
  }

  /**
   * Builds the price and discount lists in a fixed order: rent, wash, replacement, sales, then
   * rent and wash discounts. Each list replaces the entry's list of that type only when the
   * request carries entries for it. Rent is built before the discounts, and the discount checks
   * read the billing method and price usage set earlier.
   */
  private void setPLPCPrices(ProductListPerCustomerRequestDTO plpcType, Date currentDate,
      ProductListPerCustomer plpc)
      throws ServerArchipelException, RestPreconditionFailedException, RestBadRequestException {
    // The helper bean is fetched from Main on each call, not held in a field.
    PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
    rentPriceTypeAction(plpcType, pdPrices, currentDate, plpc);
    washPriceTypeAction(plpcType, pdPrices, currentDate, plpc);
    replacementPriceTypeAction(plpcType, pdPrices, currentDate, plpc);
    salesPriceTypeAction(plpcType, pdPrices, currentDate, plpc);
    rentDiscountTypeAction(plpcType, pdPrices, currentDate, plpc);
    washDiscountTypeAction(plpcType, pdPrices, currentDate, plpc);
  }

  private void setPLPCInvoiceFreqRelatedRentPrice(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc) {
    Customer customer = plpc.getCustomer();
    // The flag applies only with the INVOICEPERACTIVITY module, a customer that splits invoices
    // per activity, billing method 3, inventory billing type 0 and price usage other than 3. That
    // makes this step depend on setPLPCInventoryBillingtype and priceUsageAction having run first.
    if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICEPERACTIVITY)
        && customer.isSplitInvoicesPerActivity()
        && plpc.getBillingMethod() == 3
        && plpc.getInventoryBillingType() == 0
        && plpc.getPriceUsage() != 3) {
      boolean invoiceFrequencyRelatedPrice = plpcType.isInvoiceFrequencyRelatedRentPrice();
      if (addMode || plpcType.isInvoiceFrequencyRelatedRentPrice()) {
        plpc.setInvoiceFreqRelatedRentPrice(invoiceFrequencyRelatedPrice);
      }
    } else if (addMode) {
      plpc.setInvoiceFreqRelatedRentPrice(false);
    }
  }

  private void setPLPCChargeOverUse(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc) {
    // Overuse charging applies to billing method 3 unless price usage is 3, or to billing method 5
    // with changes per week under the WASHCHANGESPERWEEK module. Elsewhere a new entry gets false,
    // and on update only a true request writes.
    if ((plpc.getBillingMethod() == 3 /* circulating inventory */ && plpc.getPriceUsage() != 3)
        || ((plpc.getBillingMethod() == 5 /* lease */ && plpc.isChangesPerWeek())
            && systemSettingsAndModulesMgr.hasModule(ABSModules.WASHCHANGESPERWEEK))) {
      boolean chargeOverUse = plpcType.isChargeOveruse();
      if (addMode || plpcType.isChargeOveruse()) {
        plpc.setChargeOverUse(chargeOverUse);
      }
    } else if (addMode) {
      plpc.setChargeOverUse(false);
    }
  }

  private void setPLPCInventoryBillingtype(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc) throws RestPreconditionFailedException, ServerArchipelException {
    Product product = plpc.getProduct();
    SizeDefinition size = plpc.getSizeDefinition();
    if (plpc.getBillingMethod() == 3 /* circulating inventory */ && plpc.getPriceUsage() != 3) {
      // Only for billing method 3 with price usage other than 3; a missing value defaults to 1.
      // The checks run in this order: range 0 to 3, type 0 with a "*" size, type 2 for products
      // other than merchandise type 2, then type 3 without the RECORDONSITEINVENTORY setting.
      int inventoryBillingType = plpcType.getInventoryBillingType() != null
          ? plpcType.getInventoryBillingType().intValue() : 1;
      if (inventoryBillingType < 0 || inventoryBillingType > 3) {
        throw new RestPreconditionFailedException("PLC059"); // "The inventory billing type is not correct"
      } else if (size.getCode().equals("*") && (inventoryBillingType == 0)) {
        throw new RestPreconditionFailedException("PLC060");// "The inventory billing type can not be calculated for * size"
      } else if ((product.getTypeOfMerchandise() != 2 /* garments */)
          && (inventoryBillingType == 2)) {
        throw new RestPreconditionFailedException("PLC061");// "The inventory billing type can only be calculated for garment articles"
      } else if (!systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY") &&
          (inventoryBillingType == 3)) {
        throw new RestPreconditionFailedException("PLC062");// "On Site Inventory based on assets"
      }
      if (addMode || plpcType.getInventoryBillingType() != null) {
        plpc.setInventoryBillingType(inventoryBillingType);
      }
    }
  }

  private void setPLPCAutoReplacementDifference(ProductListPerCustomerRequestDTO plpcType, boolean addMode,
      ProductListPerCustomer plpc) {
    boolean autoReplacementDifference = plpcType.isAutoReplacementDifference();
    Product product = plpc.getProduct();
    // The flag is stored true only when the request is true, the AUTOREPLACEDIFFERENCE module is
    // active, billing method is 2, minimum frequency is 2 and the product has merchandise type 1.
    // On update, a request that fails these conditions leaves the stored value.
    if (plpcType.isAutoReplacementDifference()
        && systemSettingsAndModulesMgr.hasModule(ABSModules.AUTOREPLACEDIFFERENCE)
        && plpc.getBillingMethod() == 2
        && plpc.getMinFrequency() == 2
        && product.getTypeOfMerchandise() == 1) {
      plpc.setAutoReplacementDifference(autoReplacementDifference);
    } else if (addMode) {
      plpc.setAutoReplacementDifference(false);
    }
  }

  private void checkCustomerMasterAccount(ProductListPerCustomer plpc)
      throws ServerArchipelException, RestPreconditionFailedException {
    Customer customer = plpc.getCustomer();
    // Only a customer whose master account is a different customer is checked. The master is
    // loaded fully, because the restriction flag lives on it.
    if (customer.getMasterAccount() != null
        && customer.getMasterAccount().getID() != customer.getID()) {
      Customer masterAccount = new Customer(customer.getMasterAccount().getID());
      pdCustomer.loadInfo(masterAccount);
      if (masterAccount.isRestrictOnMAProducts()) {
        // The master must have an entry for the same product, size and finishing method valid
        // today. Today is used, not the start date of this entry.
        ProductListPerCustomer maPlpc = pdProductListPerCustomer.getProductListPerCustomer(
            Date.valueOf(LocalDate.now()), masterAccount.getID(),
            plpc.getProduct().getID(),
            plpc.getSizeDefinition().getID(),
            plpc.getFinishingMethod().getID(), -1, false);
        if (maPlpc == null) {
          throw new RestPreconditionFailedException("PLC014"); // "PR/Linen/Garment/LNP/GNP not found for this master account"
        }
      }
    }
  }

  /**
   * Reads the end date from the request, defaulting to the ABS max date.
   */
  private Date getPLPCDateInactiveFromRequest(ProductListPerCustomerRequestDTO plpcType)
      throws RestBadRequestException, ServerArchipelException, RestPreconditionFailedException {
    Date plpcDateInactive = null;
    if (plpcType.getDateInactive() != null) {
      servicesUtils.validateDate(plpcType.getDateInactive());
      plpcDateInactive = Date.valueOf(ABSDateUtils.fromLongToLocalDate(plpcType.getDateInactive().longValue()));
    } else {
      plpcDateInactive = ABSDateUtils.getABSMaxDate();
    }
    // Unless ALLOWPASTENDDATE is on, an end date before today fails with PLC016; an end date of
    // today passes.
    if (!systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWPASTENDDATE") &&
        ABSDateUtils.compareSQLDates(plpcDateInactive, Date.valueOf(LocalDate.now())) < 0) {
      throw new RestPreconditionFailedException("PLC016"); // "End date is in the past and it's not allowed"
    }
    return plpcDateInactive;
  }

  /**
   * The customer must still be active after the entry's start date; the other validateCustomer
   * flags are off here.
   */
  private Customer getCustomerForPLPC(ProductListPerCustomerRequestDTO plpcType, Date plpcDateActive)
      throws RestWebServicesException, ServerArchipelException {
    Customer customer = null;
    customer = validateCustomer(plpcType.getCustomerNumber(), plpcDateActive, false, true, false);
    // Loads delivery type 2 into the garment days and type 1 into the linen days.
    // setPLPCDeliveryDays later chooses between them by merchandise type.
    customer.setGarmentDeliveryDays(pdCustomer.loadDeliveryDays(customer.getID(), 2));
    customer.setLinenDeliveryDays(pdCustomer.loadDeliveryDays(customer.getID(), 1));
    return customer;
  }

  private Date getPLPCDateActiveFromRequest(ProductListPerCustomerRequestDTO plpcType)
      throws RestBadRequestException {
    // validateDate both checks and converts the value; without a start date the entry starts
    // today.
    if (plpcType.getDateActive() != null) {
      return servicesUtils.validateDate(plpcType.getDateActive());
    }
    return Date.valueOf(LocalDate.now());
  }

  /**
   * Builds a request DTO from a stored entry, the reverse of the add and update path. A missing
   * reference becomes an empty code, a missing sales person becomes -1, and a missing mat supplier
   * becomes 0. Mat fields are filled only when matOrderingInfo is not null.
   */
  public static ProductListPerCustomerRequestDTO completePlpc(ProductListPerCustomer plpc,
      MatOrderingInfo matOrderingInfo, ArrayList matColors) {
    ProductListPerCustomerRequestDTO plpcType = new ProductListPerCustomerRequestDTO();
    plpcType.setProductCode(plpc.getProduct() != null ? plpc.getProduct().getCode() : "");
    plpcType.setSizeDefinitionCode(plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getCode() : "");
    plpcType.setFinishingMethodCode(plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getCode() : "");
    plpcType.setDateActive(ABSDateUtils.fromDateToLong(plpc.getDateActive()));
    plpcType.setDateInactive(ABSDateUtils.fromDateToLong(plpc.getDateInactive()));
    plpcType.setBillingMethod(plpc.getBillingMethod());
    plpcType.setChangesPerWeek(plpc.isChangesPerWeek());
    plpcType.setRentPricePerFrequency(plpc.isRentPriceFrequency());
    plpcType.setChargeWashOnlyForCOG(plpc.getChargeWashesOnlyForCOG());
    // intValue truncates the turnaround, so 2.9 becomes 2.
    plpcType.setMinTurnAround(Double.valueOf(plpc.getMinimumTurnAround()).intValue());
    plpcType.setMinimumQuantity(plpc.getMinimumQuantity());
    plpcType.setMinimumFrequency(plpc.getMinFrequency());
    plpcType.setAutoReplacementDifference(plpc.isAutoReplacementDifference());
    plpcType.setPriceUsage(plpc.getPriceUsage());
    plpcType.setInventoryBillingType(plpc.getInventoryBillingType());
    plpcType.setChargeOveruse(plpc.isChargeOverUse());
    // Math.round rounds half up, so 12.5 becomes 13.
    plpcType.setPercAfterDepreciation(Math.round(plpc.getPercentageAfterDepreciation()));
    plpcType.setChargeWashesPack(plpc.getChargeWashesPack());
    plpcType.setInvoiceFrequencyRelatedRentPrice(plpc.isInvoiceFreqRelatedRentPrice());
    plpcType.setInvWashOnSoilCount(plpc.isInvWashBasedOnSoil());
    plpcType.setReturnStockAllowed(plpc.isReturnStockAllowed());
    // Price lists use the same type numbers as the store path: 2 rent, 1 wash, 3 replacement, 4
    // sales.
    List pricesRent = plpc.getAllPrices(2);
    if (pricesRent != null && !pricesRent.isEmpty()) {
      Iterator itPrices = pricesRent.iterator();
      while (itPrices.hasNext()) {
        RentPriceTypeDTO rentPriceType = new RentPriceTypeDTO();
        Object price = itPrices.next();
        // An element of another class still adds a DTO to the list, with its fields left unset.
        if (price instanceof CustomerRentPrice) {
          CustomerRentPrice priceRent = (CustomerRentPrice) price;
          rentPriceType.setRentPrice(Double.valueOf(priceRent.getPrice()).floatValue());
          rentPriceType.setTypeOfRent(Integer.valueOf(priceRent.getTypeOfRent()));
          // Only rent type 8 carries an invoice frequency number into the DTO.
          if (priceRent.getTypeOfRent() == 8) {
            rentPriceType.setInvoiceFrequencyNumber(Integer.valueOf(priceRent.getInvoiceFrequencyNumber()));
          }
          rentPriceType.setChangesPerWeek(Integer.valueOf(priceRent.getChangesPerWeek()));
          rentPriceType.setStartDate(ABSDateUtils.fromDateToLong(priceRent.getStartDate()));
        }
        plpcType.getRentPriceType().add(rentPriceType);
      }
    }
    List pricesWash = plpc.getAllPrices(1);
    if (pricesWash != null && !pricesWash.isEmpty()) {
      Iterator itPrices = pricesWash.iterator();
      while (itPrices.hasNext()) {
        WashPriceTypeDTO priceWashType = new WashPriceTypeDTO();
        Object price = itPrices.next();
        if (price instanceof CustomerWashPrice) {
          CustomerWashPrice priceWash = (CustomerWashPrice) price;
          priceWashType.setWashPrice(Double.valueOf(priceWash.getPrice()).floatValue());
          priceWashType.setTypeOfWash(Integer.valueOf(priceWash.getPriceType()));
          priceWashType.setStartDate(ABSDateUtils.fromDateToLong(priceWash.getStartDate()));
        }
        plpcType.getWashPriceType().add(priceWashType);
      }
    }
    List pricesReplacement = plpc.getAllPrices(3);
    if (pricesReplacement != null && !pricesReplacement.isEmpty()) {
      Iterator itPrices = pricesReplacement.iterator();
      while (itPrices.hasNext()) {
        ReplacementPriceTypeDTO priceReplacementType = new ReplacementPriceTypeDTO();
        Object price = itPrices.next();
        if (price instanceof CustomerReplacementPrice) {
          CustomerReplacementPrice priceReplacement = (CustomerReplacementPrice) price;
          priceReplacementType.setReplacementPrice(Double.valueOf(priceReplacement.getPrice()).floatValue());
          priceReplacementType.setStartDate(ABSDateUtils.fromDateToLong(priceReplacement.getStartDate()));
        }
        plpcType.getReplacementPriceType().add(priceReplacementType);
      }
    }
    List pricesSales = plpc.getAllPrices(4);
    if (pricesSales != null && !pricesSales.isEmpty()) {
      Iterator itPrices = pricesSales.iterator();
      while (itPrices.hasNext()) {
        SalesPriceTypeDTO priceSalesType = new SalesPriceTypeDTO();
        Object price = itPrices.next();
        if (price instanceof CustomerSalesPrice) {
          CustomerSalesPrice priceSales = (CustomerSalesPrice) price;
          priceSalesType.setSalesPrice(Double.valueOf(priceSales.getPrice()).floatValue());
          priceSalesType.setStartDate(ABSDateUtils.fromDateToLong(priceSales.getStartDate()));
        }
        plpcType.getSalesPriceType().add(priceSalesType);
      }
    }
    List rentsDiscout = plpc.getAllDiscounts(2);
    if (rentsDiscout != null && !rentsDiscout.isEmpty()) {
      Iterator itPrices = rentsDiscout.iterator();
      while (itPrices.hasNext()) {
        RentDiscountTypeDTO rentDiscountType = new RentDiscountTypeDTO();
        Object price = itPrices.next();
        if (price instanceof CustomerRentDiscount) {
          CustomerRentDiscount discountRent = (CustomerRentDiscount) price;
          rentDiscountType.setRentDiscount(Double.valueOf(discountRent.getDiscount()).floatValue());
          rentDiscountType.setStartDate(ABSDateUtils.fromDateToLong(discountRent.getStartDate()));
        }
        plpcType.getRentDiscountType().add(rentDiscountType);
      }
    }
    List washsDiscout = plpc.getAllDiscounts(1);
    if (washsDiscout != null && !washsDiscout.isEmpty()) {
      Iterator itPrices = washsDiscout.iterator();
      while (itPrices.hasNext()) {
        WashDiscountTypeDTO washDiscountType = new WashDiscountTypeDTO();
        Object price = itPrices.next();
        if (price instanceof CustomerWashDiscount) {
          CustomerWashDiscount discountWash = (CustomerWashDiscount) price;
          washDiscountType.setWashDiscount(Double.valueOf(discountWash.getDiscount()).floatValue());
          washDiscountType.setStartDate(ABSDateUtils.fromDateToLong(discountWash.getStartDate()));
        }
        plpcType.getWashDiscountType().add(washDiscountType);
      }
    }
    plpcType.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
    plpcType.setSeasonTypeCode(plpc.getSeasonType() != null ? plpc.getSeasonType().getCode() : "");
    plpcType.setChargeRentInActiveSeason(plpc.isChargeRentInactiveSeason());
    plpcType.setStraightEvenExchange(plpc.isStraightEvenExchange());
    plpcType.setResidualValueSchemeCode(
        plpc.getResidualValueScheme() != null ? plpc.getResidualValueScheme().getCode() : "");
    plpcType.setDeeDeliverySchemeCode(
        plpc.getDeeDeliveryScheme() != null ? plpc.getDeeDeliveryScheme().getCode() : "");
    List<DeliveryDay> deliveryDays = plpc.getDeliveryDays();
    if (deliveryDays != null && !deliveryDays.isEmpty()) {
      Iterator<DeliveryDay> itDelivery = deliveryDays.iterator();
      while (itDelivery.hasNext()) {
        ProductDeliveryDayTypeDTO prDeliveryDayType = new ProductDeliveryDayTypeDTO();
        DeliveryDay day = itDelivery.next();
        // Byte.toUnsignedInt maps the stored byte to 0 to 255, so a byte read as -1 becomes 255
        // instead of a negative day number.
        prDeliveryDayType.setDayNumber(Byte.toUnsignedInt(day.getDayNumber()));
        prDeliveryDayType.setDeliveryType(String.valueOf(day.getDeliveryType()));
        plpcType.getProductDeliveryDayType().add(prDeliveryDayType);
      }

    }
    plpcType.setSoilCountMethod(plpc.getSoilCountMethod());
    plpcType.setCleanCount(plpc.isCleanCount());
    plpcType.setCodeUniquely(plpc.isCodeUniquely());
    plpcType.setAutomaticSales(plpc.isAutomaticSales());
    plpcType.setCustomerRelated(plpc.isCustomerRelated());
    plpcType.setAutoReplAfterLifeTime(plpc.isAutoReplAfterLifeTime());
    plpcType.setCustomCode(plpc.getCustomCode());
    plpcType.setCustomDescription(plpc.getCustomDescription());
    plpcType.setLocation(plpc.getLocation());
    plpcType.setCustomBundleQuantity(plpc.getCustomBundleSize());
    plpcType.setMaxWashes(plpc.getMaxWashes());
    plpcType.setSpecificPutUpType(plpc.getSpecificPutUpType());
    plpcType.setWashingProcessCode(plpc.getWashProcess() != null ? plpc.getWashProcess().getCode() : "");
    plpcType.setFinishingCode(plpc.getFinishingCode() != null ? plpc.getFinishingCode().getCode() : "");
    plpcType.setNumberWashesSpecialTreatment(plpc.getNumberWashesSpecialTreatment());
    plpcType.setQtyFreeOfCharge(plpc.getQtyFreeOfCharge());
    plpcType.setFreeQtyFrequency(plpc.getFreeQtyFrequency());
    plpcType.setSoilWeight(Double.valueOf(plpc.getSoilWeight()).floatValue());
    plpcType.setEmblemTemplateCode(plpc.getEmblemTemplate() != null ? plpc.getEmblemTemplate().getCode() : "");
    plpcType.setSalesEmployeeNumber(plpc.getSalesPerson() != null ? plpc.getSalesPerson().getEmployeeNumber() : -1L);
    plpcType.setBudgetRelevant(plpc.isBudgetRelevant());
    plpcType.setWearerGarmentsBudgetValue(plpc.getWearerGarmentsBudgetValue());
    plpcType.setEanNumber(plpc.getEANNumber());
    plpcType.setSrcMethod(plpc.getSrcMethod());
    plpcType.setSrcPercSoilCount(plpc.getSrcPercentageSoilCount());
    plpcType.setSrcPercInventory(plpc.getSrcPercentageInventory());
    plpcType.setSrcQuantity(plpc.getSrcQuantity());
    plpcType.setDeliverReplacementQty(plpc.isDeliverReplaceQty());
    plpcType.setSrcFrequency(plpc.getSrcFrequency());
    plpcType.setSrcChargeRent(plpc.getSrcChargeRent());
    plpcType.setOnSiteInventoryCount(plpc.isOnSiteInventoryCount());
    plpcType.setChargeResValueNewOnly(plpc.isChargeResValueNewOnly());
    plpcType.setGainReasonCode(plpc.getGainReason() != null ? plpc.getGainReason().getCode() : "");
    plpcType.setGainCompetitorCode(plpc.getGainedFrom() != null ? plpc.getGainedFrom().getCode() : "");
    plpcType.setLossReasonCode(plpc.getLostReason() != null ? plpc.getLostReason().getCode() : "");
    plpcType.setLossCompetitorCode(plpc.getLostTo() != null ? plpc.getLostTo().getCode() : "");
    plpcType.setDepositStockAllowed(plpc.isDepositStockAllowed());
    plpcType.setDepositStockLocation(plpc.getDepositStockLocation());
    // The cast drops the fraction, so 12.7 becomes 12. The mat width and length below are
    // truncated the same way.
    plpcType.setDepositStockChargePercentage((int) plpc.getDepositStockChargePercentage());
    plpcType.setRemark(plpc.getRemark());
    if (matOrderingInfo != null) {
      plpcType.setMatOrderingInfoType(Integer.valueOf(matOrderingInfo.getMatOrderingInfoType()));
      plpcType.setMatCustomizationReason(Integer.valueOf(matOrderingInfo.getCustomizationReason()));
      plpcType.setMatGradeCode(matOrderingInfo.getQualityGrade() != null
          ? matOrderingInfo.getQualityGrade().getCode() : "");
      // A mat ordering info without a supplier reports supplier number 0.
      plpcType.setMatSupplierNumber(matOrderingInfo.getSupplier() != null
          ? Long.valueOf(matOrderingInfo.getSupplier().getSupplierNumber()) : Long.valueOf(0));
      plpcType.setMatBacking(matOrderingInfo.getBacking());
      plpcType.setMatBorderWidth(matOrderingInfo.getBorderWidth());
      plpcType.setMatBorderMaterial(matOrderingInfo.getBorderMaterial());
      plpcType.setMatThickness(matOrderingInfo.getThickness());
      plpcType.setMatActualWidth((int) matOrderingInfo.getActualWidth());
      plpcType.setMatActualLength((int) matOrderingInfo.getActualLength());
      plpcType.setMatShape(matOrderingInfo.getShape());
      plpcType.setMatLogoFilePathOriginal(matOrderingInfo.getLogoFilePathOriginal());
      plpcType.setMatLogoFilePathProduction(matOrderingInfo.getLogoFilePathProduction());
      plpcType.setMatDirection(matOrderingInfo.getDirection());
      plpcType.setMatColorPaletteLogo(matOrderingInfo.getColorPaletteLogo());
      plpcType.setMatColorPaletteBackground(matOrderingInfo.getColorPaletteBackground());
      if (matColors != null && !matColors.isEmpty()) {
        MatColor matColor = null;
        Iterator matColorIt = matColors.iterator();
        while (matColorIt.hasNext()) {
          MatColorTypeDTO matColorType = new MatColorTypeDTO();
          // Each element of matColors must be a MatColor, otherwise this cast throws
          // ClassCastException.
          matColor = (MatColor) matColorIt.next();
          matColorType.setSequenceNumber(matColor.getSequenceNumber());
          matColorType.setMatColor(matColor.getMatColorType());
          matColorType.setColorCode(matColor.getColor() != null ? matColor.getColor().getCode() : "");
          plpcType.getMatColorType().add(matColorType);
        }
      }
    }
    return plpcType;
  }

  private void chargeWashesOnlyForCOGAction(ProductListPerCustomerRequestDTO plpcType,
      ProductListPerCustomer plpc, boolean addMode)
      throws ServerArchipelException, RestPreconditionFailedException {
    int intDefaultVal = 0;
    Customer customer = plpc.getCustomer();
    Product product = plpc.getProduct();
    // The default becomes 3 only when the CHARGEWASHCOGCHG/WEEK setting is on,
    // CHANGESWEEKRELATEDTOMAX is 2 and the entry uses changes per week; otherwise it is 0.
    if (systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK")
        && systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2
        && plpc.isChangesPerWeek()) {
      intDefaultVal = 3;
    }
    int chargeWashesOnlyForCOG = plpcType.getChargeWashOnlyForCOG() != null
        ? plpcType.getChargeWashOnlyForCOG().intValue() : intDefaultVal;
    // Billing methods 1 and 5 only validate the value, 2 forces 0, 3 replaces it with the value
    // computed by the utils class, and 4 only validates. Other billing methods keep the requested
    // or default value.
    switch (plpc.getBillingMethod()) {
      case 1:
      case 5:
        bm5Lease(plpc, chargeWashesOnlyForCOG);
        break;
      case 2:
        chargeWashesOnlyForCOG = 0;
        break;
      case 3:
        chargeWashesOnlyForCOG = ProductListPerCustomerUtils.bm3CirculatingInventory(plpcType, plpc);
        break;
      case 4:
        ProductListPerCustomerUtils.bm4PieceRentOnly(customer, product, chargeWashesOnlyForCOG);
        break;
      default:
        break;

    }
    // On update the value is written only when the request carries one. So under billing method 3,
    // for example, a value computed without a request value is not stored.
    if (addMode || plpcType.getChargeWashOnlyForCOG() != null) {
      plpc.setChargeWashesOnlyForCOG(chargeWashesOnlyForCOG);
    }

  }

  /**
   * Accepts only 0 or 3, and 3 only with the settings combination checked in
   * chargeWashesOnlyForCOGAction. Traces: value 0 without the combination enters the first branch
   * because it is not 3, and passes. Value 3 without the combination reaches the else branch and
   * throws. Value 1 enters the first branch and throws there.
   */
  private void bm5Lease(ProductListPerCustomer plpc, int chargeWashesOnlyForCOG)
      throws ServerArchipelException, RestPreconditionFailedException {
    if ((systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK")
        && systemSettingsAndModulesMgr.
            getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2 && plpc
                .isChangesPerWeek())
        || chargeWashesOnlyForCOG != 3) {
      if (chargeWashesOnlyForCOG != 0 && chargeWashesOnlyForCOG != 3) {
        throw new RestPreconditionFailedException("ABS005", "<ChargeWashesOnlyForCOG> !");
      }
    } else
      throw new RestPreconditionFailedException("ABS005", "<ChargeWashesOnlyForCOG> !");
  }

  private void priceUsageAction(ProductListPerCustomerRequestDTO plpcType, ProductListPerCustomer plpc,
      boolean plpcNeedsToBeCreated) throws ServerArchipelException, RestPreconditionFailedException {
    // A missing price usage counts as 0 for the range check. The whole step applies only to
    // billing method 3 when BILL3PRICETYPE is not 0.
    int priceUsage = plpcType.getPriceUsage() != null ? plpcType.getPriceUsage().intValue() : 0;
    int ssBill3PriceType = systemSettingsAndModulesMgr.getIntSettingValue("BILL3PRICETYPE");
    if (ssBill3PriceType != 0 && plpc.getBillingMethod() == 3) {
      if (priceUsage < 0 || priceUsage > 3) {
        throw new RestPreconditionFailedException("ABS005", " <PriceUsage> !");
      }
      // Without a request value, the setting value 1, 2 or 3 is used as the price usage and
      // anything else maps to 0. That default is written only for a new entry; the parameter
      // receives addMode.
      if (plpcType.getPriceUsage() == null) {
        switch (ssBill3PriceType) {
          case 1:
            priceUsage = 1;
            break;
          case 2:
            priceUsage = 2;
            break;
          case 3:
            priceUsage = 3;
            break;
          default:
            priceUsage = 0;
            break;
        }
        if (plpcNeedsToBeCreated) {
          plpc.setPriceUsage(priceUsage);
        }
      } else {
        plpc.setPriceUsage(priceUsage);
      }
    }
  }

  private void rentPricePerFrequencyAction(ProductListPerCustomerRequestDTO plpcType, ProductListPerCustomer plpc,
      boolean plpcNeedsToBeCreated) throws ServerArchipelException, RestPreconditionFailedException {
    // The flag survives only for billing method 1. With ALLOWFREQRELATEDPRICE at 0 it cannot go
    // together with a non-zero delayed even exchange, which setPLPCDelayedEvenExchange has already
    // written.
    boolean rentPricePerFrequency = plpcType.isRentPricePerFrequency();
    if (rentPricePerFrequency && (plpc.getBillingMethod() != 1)) {
      rentPricePerFrequency = false;
    }
    if (systemSettingsAndModulesMgr.getIntSettingValue("ALLOWFREQRELATEDPRICE") == 0
        && rentPricePerFrequency && plpc.getDelayedEvenExchange() != 0) {
      throw new RestPreconditionFailedException("ABS005", " <RentPricePerFrequency, DelayedEvenExchange> !");
    }
    if (plpcNeedsToBeCreated || plpcType.isRentPricePerFrequency()) {
      plpc.setRentPriceFrequency(rentPricePerFrequency);
    }
  }

  private void depositStockAction(ProductListPerCustomerRequestDTO plpcType, ProductListPerCustomer plpc,
      boolean plpcNeedsToBeCreated) throws ServerArchipelException, RestPreconditionFailedException {
    // The request value is a Boolean, so null means not supplied and is treated as false.
    boolean depositStockAllowed = plpcType.isDepositStockAllowed() != null && plpcType.isDepositStockAllowed();
    Customer customer = plpc.getCustomer();
    Product product = plpc.getProduct();
    SizeDefinition size = plpc.getSizeDefinition();
    FinishingMethod finishingMethod = plpc.getFinishingMethod();

    // Deposit stock needs the DEPOSITSTOCK module, a customer that allows it, unique coding on the
    // entry and merchandise type 2; otherwise the flag is forced false.
    if (!this.systemSettingsAndModulesMgr.hasModule(ABSModules.DEPOSITSTOCK)
        || !customer.isDepositStockAllowed()
        || !plpc.isCodeUniquely()
        || (product.getTypeOfMerchandise() != 2))
    /* no garment */ {
      depositStockAllowed = false;
    }
    // Here plpc.isDepositStockAllowed() is still the stored value, because the new value is
    // written below. Switching a true flag to false is refused while unique items for this
    // customer, product, size and finishing method remain in deposit stock.
    if (!plpcNeedsToBeCreated && plpcType.isDepositStockAllowed() != null
        && (plpcType.isDepositStockAllowed().equals(false)) && plpc.isDepositStockAllowed()) {
      long noOfUniqueItems = this.pdUniqueItem.countUniqueItemsInDepositStock(
          customer.getID(),
          product.getID(),
          size.getID(),
          finishingMethod.getID());
      if (noOfUniqueItems != 0) {
        throw new RestPreconditionFailedException("PLC042");// "-There are still items in deposit stock. You can't deactivate this flag!"
      }
    }
    if (plpcNeedsToBeCreated || plpcType.isDepositStockAllowed() != null) {
      plpc.setDepositStockAllowed(depositStockAllowed);
    }
    // The location is copied only while deposit stock is allowed. On update the request value is
    // copied even when null, as long as the request carries a location.
    if (plpc.isDepositStockAllowed() && (plpcNeedsToBeCreated || plpcType.getDepositStockLocation() != null)) {
      plpc.setDepositStockLocation(plpcType.getDepositStockLocation());
    }
    // Checked on the entry after assignment, so a stored location longer than 6 characters also
    // fails, even when the request did not touch it.
    if (plpc.getDepositStockLocation() != null && plpc.getDepositStockLocation().length() > 6) {
      throw new RestPreconditionFailedException("PLC109");
    }
    // The charge percentage applies only with deposit stock allowed and billing method 3; a
    // missing value counts as 0, and 0 to 100 inclusive passes.
    if (plpc.isDepositStockAllowed() && (plpc.getBillingMethod() == 3))/* circulating */ {
      double depositStockChargePercentage = plpcType.getDepositStockChargePercentage() != null
          ? plpcType.getDepositStockChargePercentage().doubleValue() : 0;
      if (depositStockChargePercentage < 0 || depositStockChargePercentage > 100) {
        throw new RestPreconditionFailedException("PLC101"); // "The depositStockChargePercentage must be between 0 and 100"
      }
      if (plpcNeedsToBeCreated || plpcType.getDepositStockChargePercentage() != null) {
        plpc.setDepositStockChargePercentage(depositStockChargePercentage);
      }
    }

    if (plpcNeedsToBeCreated || plpcType.getRemark() != null) {
      plpc.setRemark(plpcType.getRemark());
    }

    ProductListPerCustomerUtils.seasonalRentalAction(plpcType, plpc, product);

    if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6)) {
      if (plpc.getBillingMethod() == 6) {
        // Under the BILLINGMETHOD6 module, billing method 6 needs a weekly usage on every request,
        // updates included.
        if (plpcType.getWeeklyUsage() == null) {
          throw new RestPreconditionFailedException("ABS007", null, "WeeklyUsage is mandatory for BillingMethod 6.");
        }
      }
      // A differing weekly usage is copied to the BM6 holder and marked changed, so
      // contractServiceUpdate's recalculation can act on it.
      if (plpc.getPlpcBM6() != null && plpcType.getWeeklyUsage() != null
          && ((plpc.getPlpcBM6().getWeeklyUsage()) != plpcType.getWeeklyUsage())) {
        plpc.getPlpcBM6().setWeeklyUsage(plpcType.getWeeklyUsage());
        plpc.getPlpcBM6().setChangedWeeklyUsage(true);
      }
    }
  }

  /*
   * Sets the loss reason from the request; the code must exist and be a loss reason.
   */
  private void gainLossReasonAction(ProductListPerCustomerRequestDTO plpcType, ProductListPerCustomer plpc,
      boolean plpcNeedsToBeCreated) throws ServerArchipelException, RestPreconditionFailedException {
    String lossReasonCode = plpcType.getLossReasonCode();
    GainLostReason lossReason = null;
    // A blank code is not looked up, so on update it clears the stored loss reason to null.
    if (lossReasonCode != null && !"".equalsIgnoreCase(lossReasonCode.trim())) {
      long lossReasonCodeID = -1;
      try {
        // The code is looked up in the GAINLOSTREASON table. No matching row gives -1, which fails
        // with PLC040.
        lossReasonCodeID = HelperService.getIDByCode("GAINLOSTREASON", "CODE", "GAINLOSTREASON_ID", lossReasonCode);
      } catch (ExhaustedResultSetException erse) {
        lossReasonCodeID = -1;
      }
      if (lossReasonCodeID <= 0) {
        throw new RestPreconditionFailedException("PLC040", null, "LossReasonCode not found! Code " + lossReasonCode);
      }
      lossReason = new GainLostReason(lossReasonCodeID);
      pdGainLossReason.loadInfo(lossReason);
      // The row must be loaded to read its flag; a gain-only reason also fails with PLC040, with
      // the flag value in the message.
      if (!lossReason.isLostReason()) {
        throw new RestPreconditionFailedException("PLC040", null,
            "LossReasonCode not found! Code " + lossReasonCode + " LossReason " + lossReason.isLostReason());
      }
    }
    if (plpcNeedsToBeCreated || (plpcType.getLossReasonCode() != null)) {
      plpc.setLostReason(lossReason);
    }

  }

  /**
   * Builds the mat color list from the request. When the request has no color entries, the list
   * passed in is returned unchanged, and plpcMatProcess passes null. Only colors present in the
   * request end up in the list.
   */
  private List<MatColor> matColorTypeAction(ProductListPerCustomerRequestDTO plpcType, ProductListPerCustomer plpc,
      MatOrderingInfo matOrderingInfo, List<MatColor> matColors, boolean matOrderingInfoNeedsToBeCreated)
      throws RestPreconditionFailedException, ServerArchipelException {
    if (plpcType.getMatColorType() != null && !plpcType.getMatColorType().isEmpty()) {
      MatColor matColor = null;
      matColors = new ArrayList<>();
      HashMap combinationsOfSeqNrAndColorType = new HashMap();
      for (MatColorTypeDTO matColorType : plpcType.getMatColorType()) {
        int sequenceNumber = matColorType.getSequenceNumber() != null ? matColorType.getSequenceNumber().intValue()
            : 0;
        // A missing sequence number counts as 0 and passes. A missing color type counts as 0 and
        // fails, so the color type is effectively mandatory.
        if (sequenceNumber < 0 || sequenceNumber > 999) {
          throw new RestPreconditionFailedException("PLC092");// "The MatColorType sequenceNumber must be between 0 and 999 !"
        }
        int colorType = matColorType.getMatColor() != null ? matColorType.getMatColor().intValue() : 0;
        if (colorType < 1 || colorType > 2) {
          throw new RestPreconditionFailedException("PLC093");// " The MatColorType matColor must be 1 or 2 !"
        }
        // The key joins color type and sequence number, so the pair must be unique within one
        // request. Example: type 1 with sequence 5 sent twice fails on the second entry with
        // PLC037.
        String key = colorType + ";" + sequenceNumber;
        if (combinationsOfSeqNrAndColorType.containsKey(key)) {
          throw new RestPreconditionFailedException("PLC037");// " Combination of sequenceNumber and MatColor is not unique! Record already
                                                              // exists!"
        }

        combinationsOfSeqNrAndColorType.put(key, "-");
        // Under a new mat ordering info every color is new. Otherwise the stored color is looked
        // up by mat ordering info ID, type and sequence, and is updated when found.
        boolean matColorNeedsToBeCreated = false;
        if (matOrderingInfoNeedsToBeCreated) {
          matColorNeedsToBeCreated = true;
        } else {
          matColor = this.pdMatColor.getUnique(matOrderingInfo.getID(), colorType, sequenceNumber);
          matColorNeedsToBeCreated = (matColor == null);
        }
        if (matColorNeedsToBeCreated) {
          matColor = new MatColor();
          matColor.setProductListPerCustomer(plpc);
          matColor.setSequenceNumber(sequenceNumber);
          matColor.setMatColorType(colorType);
          matColor.setDbFlag('I');
        } else {
          matColor.setDbFlag('U');
        }
        String colorCode = matColorType.getColorCode();
        Color color = null;
        // A non-blank color code must exist in the COLOR table, otherwise PRD044. Only the ID is
        // set on the Color; it is not loaded further.
        if (colorCode != null && !"".equals(colorCode.trim())) {
          long colorID = -1;
          try {
            colorID = HelperService.getIDByCode("COLOR", "CODE", "COLOR_ID", colorCode);
          } catch (ExhaustedResultSetException erse) {
            throw new RestPreconditionFailedException("PRD044");// "This code is incorrect or has not been declared in the products tool!"
          }

          color = new Color(colorID);
        }
        if (matColorNeedsToBeCreated || matColorType.getColorCode() != null) {
          matColor.setColor(color);
        }
        matColors.add(matColor);

      }
    }

    return matColors;
  }

  /**
   * Stores the prepared entry. The add path creates the entry and its SDL through contractService
   * and takes the new ID from the result. The update path first works out the SDL end date,
   * quit-mat and reactivation flags, then updates the entry and saves each price and discount list
   * separately.
   */
  private void contractServiceUpdate(Date currentDate, Customer customer, ProductListPerCustomer plpc, Product product,
      SizeDefinition size, FinishingMethod finishingMethod, boolean plpcNeedsToBeCreated, MatOrderingInfo matOrderingInfo,
      List<MatColor> matColors, boolean matOrderingInfoNeedsToBeCreated) throws ServerArchipelException {

    PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
    // In add mode the mat colors are stored only after the new ID exists, under that ID.
    if (plpcNeedsToBeCreated) {
      plpc.setID(this.contractService.addProductListPerCustomerAndSDL(plpc, null, matOrderingInfo, -1, false, false)
          .getID());
      if (matColors != null) {
        pdMatColor.storeAll(plpc.getID(), matColors);
      }

      if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6)) {

        // BM6 delivery variations are recalculated after a create whenever the module is active.
        // The BM6 holder always exists then, because getPLPCFromRequest creates it under the same
        // module.
        this.pdProductListPerCustomer.callRecalculationDeliveryVariations(plpc.getPlpcBM6(), "createWeeklyUsage");
      }
    } else {
      boolean updateUnderlyingSDLEndDate = false;
      DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
      sdlLoadDTO.setId(plpc.getID());
      sdlLoadDTO.setLine(true);
      sdlLoadDTO.setLoadAditional(true);
      // Loads the SDLs of this entry. The flag is set when any of them ends after the entry's new
      // end date, and the update call receives it.
      List<StandardDeliveryLine> sdLines = this.pdStandardDeliveryLine.loadAll(sdlLoadDTO);
      if (!updateUnderlyingSDLEndDate) {
        for (StandardDeliveryLine sdl : sdLines) {
          if (ABSDateUtils.compareSQLDates(
              sdl.getDateInactive(), plpc.getDateInactive()) > 0) {
            updateUnderlyingSDLEndDate = true;
          }
        }
      }
      // MS mat control
      boolean quitMat = false;
      // prevPlpcEndDate is read from the stored PLPC, before the new end date is saved. Both the
      // mat-quit check and the reactivation check compare this value with plpc.getDateInactive().
      ProductListPerCustomer storedPlpc = new ProductListPerCustomer(plpc.getID());
      // A separate copy is loaded from the store because the working object already carries the
      // new end date.
      pdProductListPerCustomer.loadInfo(storedPlpc);
      Date prevPlpcEndDate = storedPlpc.getDateInactive();
      // Quit-mat applies only with the MATSTORAGE module, a set auto flag 13, a product that
      // stores an active stock location, an end date that changed and is not the ABS max date, and
      // at least one unique item flagged for quit mat at the new end date.
      if (this.systemSettingsAndModulesMgr.hasModule(ABSModules.MATSTORAGE)
          && appServerCache.getAutoFlag(13) != null
          && product.isStoreActiveStockLocation() &&
          (ABSDateUtils.compareSQLDates(prevPlpcEndDate, plpc.getDateInactive()) != 0)
          && (ABSDateUtils.compareSQLDates(ABSDateUtils.getABSMaxDate(), plpc.getDateInactive()) != 0)) {
        long noOfMatItems = this.pdUniqueItem.countUniqueItemFlagForQuitMat(customer.getID(),
            plpc.getDateInactive(),
            product.getID(),
            size.getID(),
            finishingMethod.getID());
        if (noOfMatItems > 0l) {
          quitMat = true;
        }
      }
      /*
       * Reactivated PLPC: reset the returned quantity when the current date lies between the previous
       * and the new end date
       */
      if (ABSDateUtils.compareSQLDates(prevPlpcEndDate, plpc.getDateInactive()) < 0 &&
          ABSDateUtils.compareSQLDates(prevPlpcEndDate, currentDate) < 0 &&
          ABSDateUtils.compareSQLDates(currentDate, plpc.getDateInactive()) < 0) {
        // Example: previous end ten days ago, new end in thirty days, today in between gives a
        // returned quantity of 0 and the reactivate flag. All three comparisons are strict, so an
        // entry ending today is not treated as reactivated.
        plpc.setQuantityReturned(0);
        plpc.setReactivate(true);
      }
      this.contractService.updateProductListPerCustomer(plpc, updateUnderlyingSDLEndDate, quitMat, false);
      // The list type numbers match the price actions: 2 rent, 1 wash, 3 replacement, 4 sales, 9
      // image care. Each saved list is the one attached to the entry, which is the loaded list
      // when the request did not replace it.
      pdPrices.saveAllCustomerPrices(2, plpc, plpc.getAllPrices(2));
      pdPrices.saveAllCustomerDiscounts(2, plpc, plpc.getAllDiscounts(2));
      pdPrices.saveAllCustomerPrices(1, plpc, plpc.getAllPrices(1));
      pdPrices.saveAllCustomerDiscounts(1, plpc, plpc.getAllDiscounts(1));
      pdPrices.saveAllCustomerPrices(3, plpc, plpc.getAllPrices(3));
      pdPrices.saveAllCustomerPrices(4, plpc, plpc.getAllPrices(4));
      pdPrices.saveAllCustomerPrices(9, plpc, plpc.getAllPrices(9));

      // Mat ordering info is created or stored only when plpcMatProcess prepared one; its colors
      // are stored under the entry ID even when the request sent none.
      if (matOrderingInfo != null) {
        if (matOrderingInfoNeedsToBeCreated) {
          matOrderingInfo.setID(this.pdMatOrderingInfo.createInfo(matOrderingInfo));
        } else {
          this.pdMatOrderingInfo.storeInfo(matOrderingInfo);
        }
        pdMatColor.storeAll(plpc.getID(), matColors);
      }
      // The update path recalculates BM6 only when the entry has a BM6 holder.
      if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6) && (plpc.getPlpcBM6() != null)) {

        this.pdProductListPerCustomer.callRecalculationDeliveryVariations(plpc.getPlpcBM6(), "storeWeeklyUsage");
      }
    }
  }

  /**
   * Builds the wash discount list (type 1). Each entry needs a discount between 0 and 100. An
   * existing discount that starts exactly on the entry's start date is updated ('U'). Otherwise a
   * new discount is created ('I') with the priority of the customer's type 1 discount price list,
   * failing with PLC026 when that priority is 0 or less. The list then replaces all type 1
   * discounts on the entry.
   */
  private void washDiscountTypeAction(ProductListPerCustomerRequestDTO plpcType,
      PricesPDHelper pdPrices, Date currentDate,
      ProductListPerCustomer plpc) throws ServerArchipelException, RestPreconditionFailedException, RestBadRequestException {
    if (plpcType.getWashDiscountType() != null && !plpcType.getWashDiscountType().isEmpty()
        && (plpc.getBillingMethod() != 1 || plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek()
            && plpc.getChargeWashesOnlyForCOG() == 3
            && this.systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK")
            && this.systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2
            || plpc.getBillingMethod() == 2 && this.systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE)
            || plpc.getBillingMethod() != 2 || plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 2
            || plpc.getBillingMethod() != 4 || plpc.getChargeWashesOnlyForCOG() != 4)) {
      CustomerWashDiscount custPrice = null;
      List<GenericDiscount> washDiscountList = new ArrayList<>();
      // The start date is not reset per entry. Example: a first entry with start date D and a
      // second with none both use D.
      Date startDate = currentDate;
      for (WashDiscountTypeDTO priceType : plpcType.getWashDiscountType()) {
        if (priceType.getWashDiscount() == null) {
          throw new RestPreconditionFailedException("PLC116");
        }
        if (priceType.getWashDiscount().floatValue() > 100.00 || priceType.getWashDiscount().floatValue() < 0.00) {
          throw new RestPreconditionFailedException("PLC117");
        }
        if (priceType.getStartDate() != null) {
          servicesUtils.validateDate(priceType.getStartDate());
          startDate = Date.valueOf(ABSDateUtils.fromLongToLocalDate(priceType.getStartDate().longValue()));
        }
        // findCustomerDiscount may return a discount that only covers the start date; a start date
        // that differs leads to a new record.
        custPrice = (CustomerWashDiscount) pdPrices.findCustomerDiscount(1, plpc, startDate);
        if (custPrice != null && (ABSDateUtils.compareSQLDates(startDate, custPrice.getStartDate()) == 0)) {
          custPrice.setDbFlag('U');
          custPrice.setDiscount(Double.valueOf(priceType.getWashDiscount().toString()).doubleValue());
        } else {
          custPrice = new CustomerWashDiscount();
          int priority = pdPrices.getSpecificPriceListPriority(
              plpc.getCustomer().getID(), 1, startDate, "DISCOUNT");
          if (priority <= 0) {
            throw new RestPreconditionFailedException("PLC026");// "Customer has no discount price lists available!"
          }
          custPrice.setDiscount(Double.valueOf(priceType.getWashDiscount().toString()).doubleValue());
          custPrice.setPriority(priority);
          custPrice.setProductListPerCustomer(plpc);
          custPrice.setGeneralDiscountList(null);
          custPrice.setStartDate(startDate);
          custPrice.setDbFlag('I');
        }
        washDiscountList.add(custPrice);
      }
      plpc.setAllDiscounts(1, washDiscountList);
    }
  }

  private void rentDiscountTypeAction(ProductListPerCustomerRequestDTO plpcType,
      PricesPDHelper pdPrices, Date currentDate,
      ProductListPerCustomer plpc) throws ServerArchipelException, RestPreconditionFailedException, RestBadRequestException {
    int ssGarmentRentSpecification = systemSettingsAndModulesMgr.getIntSettingValue("GARMENTRENTSPECIFICATION");
    if (plpcType.getRentDiscountType() != null && !plpcType.getRentDiscountType().isEmpty()) {
      // The whole rent discount list is ignored silently when GARMENTRENTSPECIFICATION is 3 or 5,
      // for billing method 3 with price usage 3, and for billing method 5.
      if (ssGarmentRentSpecification == 3 || ssGarmentRentSpecification == 5) {
        return;
      }
      if (plpc.getBillingMethod() == 3) {
        if (plpc.getPriceUsage() == 3) {
          return;
        }
      } else if (plpc.getBillingMethod() == 5) {
        return;
      }
      CustomerRentDiscount custPrice = null;
      List<GenericDiscount> rentDiscountList = new ArrayList<>();
      Date startDate = currentDate;
      for (RentDiscountTypeDTO priceType : plpcType.getRentDiscountType()) {
        if (priceType.getRentDiscount() == null) {
          throw new RestPreconditionFailedException("PLC115");
        }
        if (priceType.getRentDiscount().floatValue() > 100.00 || priceType.getRentDiscount().floatValue() < 0.00) {
          throw new RestPreconditionFailedException("PLC097");
        }
        if (priceType.getStartDate() != null) {
          servicesUtils.validateDate(priceType.getStartDate());
          startDate = Date.valueOf(ABSDateUtils.fromLongToLocalDate(priceType.getStartDate().longValue()));
        }
        custPrice = (CustomerRentDiscount) pdPrices.findCustomerDiscount(2, plpc, startDate);
        if (custPrice != null && (ABSDateUtils.compareSQLDates(startDate, custPrice.getStartDate()) == 0)) {
          custPrice.setDbFlag('U');
          custPrice.setDiscount(Double.valueOf(priceType.getRentDiscount().toString()).doubleValue());
        } else {
          custPrice = new CustomerRentDiscount();
          int priority = pdPrices.getSpecificPriceListPriority(plpc.getCustomer().getID(), 2, startDate, "DISCOUNT");
          if (priority <= 0) {
            throw new RestPreconditionFailedException("PLC025");// "Customer has no discount price lists available!"
          }
          custPrice.setDiscount(Double.valueOf(priceType.getRentDiscount().toString()));
          custPrice.setPriority(priority);
          custPrice.setProductListPerCustomer(plpc);
          custPrice.setGeneralDiscountList(null);
          // New rent discounts take the entry's rent type, which depends on whether the UNDERUSE
          // module is active.
          custPrice.setTypeOfRent((byte) plpc.getRentType(systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE)));
          custPrice.setStartDate(startDate);
          custPrice.setDbFlag('I');
        }
        rentDiscountList.add(custPrice);
      }
      plpc.setAllDiscounts(2, rentDiscountList);
    }
  }

  /**
   * Builds the sales price list (type 4), flagging a price 'U' when an existing one starts on the
   * same day and 'I' otherwise. Start dates are not compared with the entry's lifespan here.
   */
  private void salesPriceTypeAction(ProductListPerCustomerRequestDTO plpcType,
      PricesPDHelper pdPrices, Date currentDate,
      ProductListPerCustomer plpc) throws ServerArchipelException, RestPreconditionFailedException, RestBadRequestException {
    if (plpcType.getSalesPriceType() != null && !plpcType.getSalesPriceType().isEmpty()) {
      CustomerSalesPrice custPrice = null;
      List<GenericPrice> salesPriceList = new ArrayList<>();
      Date startDate = currentDate;
      for (SalesPriceTypeDTO priceType : plpcType.getSalesPriceType()) {
        if (priceType.getStartDate() != null) {
          servicesUtils.validateDate(priceType.getStartDate());
          startDate = Date.valueOf(
              ABSDateUtils.fromLongToLocalDate(priceType.getStartDate().longValue()));
        }
        // A missing price is checked in both branches. For a new record the price list priority is
        // checked first, so PLC024 comes before PLC114.
        custPrice = (CustomerSalesPrice) pdPrices.findCustomerPrice(4, plpc, startDate, false, true, false);
        if (custPrice != null && (ABSDateUtils.compareSQLDates(startDate, custPrice.getStartDate()) == 0)) {
          if (priceType.getSalesPrice() == null) {
            throw new RestPreconditionFailedException("PLC114");
          }
          custPrice.setDbFlag('U');
          custPrice.setPrice(Double.valueOf(priceType.getSalesPrice().toString()));
        } else {
          custPrice = new CustomerSalesPrice();
          int priority = pdPrices.getSpecificPriceListPriority(plpc.getCustomer().getID(), 4, startDate);
          if (priority <= 0) {
            throw new RestPreconditionFailedException("PLC024");// "Customer has no sales price lists avaialable for the specified date!"
          }
          if (priceType.getSalesPrice() == null) {
            throw new RestPreconditionFailedException("PLC114");
          }
          custPrice.setPrice(Double.valueOf(priceType.getSalesPrice().toString()));
          custPrice.setPriority(priority);
          custPrice.setProduct(plpc.getProduct());
          custPrice.setSizeDefinition(plpc.getSizeDefinition());
          custPrice.setGeneralPriceList(null);
          custPrice.setStartDate(startDate);
          custPrice.setCustomerID(plpc.getCustomer().getID());
          custPrice.setDbFlag('I');
        }
        salesPriceList.add(custPrice);
      }
      plpc.setAllPrices(4, salesPriceList);
    }
  }

  /**
   * Builds the replacement price list (type 3) with the same rules and error order as sales
   * prices, using PLC023 and PLC113. Start dates carry over from one entry to the next.
   */
  private void replacementPriceTypeAction(ProductListPerCustomerRequestDTO plpcType,
      PricesPDHelper pdPrices, Date currentDate,
      ProductListPerCustomer plpc) throws ServerArchipelException, RestPreconditionFailedException, RestBadRequestException {
    if (plpcType.getReplacementPriceType() != null && !plpcType.getReplacementPriceType().isEmpty()) {
      CustomerReplacementPrice custPrice = null;
      List<GenericPrice> replacementPriceListIt = new ArrayList<>();
      Date startDate = currentDate;
      for (ReplacementPriceTypeDTO priceType : plpcType.getReplacementPriceType()) {
        if (priceType.getStartDate() != null) {
          servicesUtils.validateDate(priceType.getStartDate());
          startDate = Date.valueOf(
              ABSDateUtils.fromLongToLocalDate(priceType.getStartDate().longValue()));
        }
        custPrice = (CustomerReplacementPrice) pdPrices.findCustomerPrice(3, plpc, startDate, false, true, false);
        if (custPrice != null && (ABSDateUtils.compareSQLDates(startDate, custPrice.getStartDate()) == 0)) {
          if (priceType.getReplacementPrice() == null) {
            throw new RestPreconditionFailedException("PLC113");
          }
          custPrice.setDbFlag('U');
          custPrice.setPrice(Double.valueOf(priceType.getReplacementPrice().toString()));
        } else {
          custPrice = new CustomerReplacementPrice();
          int priority = pdPrices.getSpecificPriceListPriority(plpc.getCustomer().getID(), 3, startDate);
          if (priority <= 0) {
            throw new RestPreconditionFailedException("PLC023");// Customer has no replacement price lists available!"
          }
          if (priceType.getReplacementPrice() == null) {
            throw new RestPreconditionFailedException("PLC113");
          }
          custPrice.setPrice(Double.valueOf(priceType.getReplacementPrice().toString()));
          custPrice.setPriority(priority);
          custPrice.setProduct(plpc.getProduct());
          custPrice.setSizeDefinition(plpc.getSizeDefinition());
          custPrice.setStartDate(startDate);
          custPrice.setGeneralPriceList(null);
          custPrice.setCustomerID(plpc.getCustomer().getID());
          custPrice.setDbFlag('I');
        }
        replacementPriceListIt.add(custPrice);
      }
      plpc.setAllPrices(3, replacementPriceListIt);
    }
  }

  /**
   * Builds the wash price list (type 1). Every entry must fit the price usage and COG rules, and
   * its start date must lie within the entry's lifespan, both ends included, or PLC045 follows.
   * New prices take the requested wash type.
   */
  private void washPriceTypeAction(ProductListPerCustomerRequestDTO plpcType,
      PricesPDHelper pdPrices, Date currentDate,
      ProductListPerCustomer plpc) throws ServerArchipelException, RestPreconditionFailedException, RestBadRequestException {
    if (plpcType.getWashPriceType() != null && !plpcType.getWashPriceType().isEmpty()
        && (plpc.getBillingMethod() != 1 || plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek()
            && plpc.getChargeWashesOnlyForCOG() == 3
            && this.systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK")
            && this.systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2
            || plpc.getBillingMethod() == 2 && this.systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE)
            || plpc.getBillingMethod() != 2 || plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 2
            || plpc.getBillingMethod() != 4 || plpc.getChargeWashesOnlyForCOG() != 4)) {
      CustomerWashPrice custPrice = null;
      List<GenericPrice> washPricesList = new ArrayList<>();
      Date startDate = currentDate;
      for (WashPriceTypeDTO priceType : plpcType.getWashPriceType()) {
        // Wash type rules: billing method 3 with price usage 1 needs type 4. COG value 0 or 2
        // needs type 1, and value 3 needs type 2. For any other COG value, billing method 3 with
        // price usage 1 is the only rule on the wash type.
        if (plpc.getBillingMethod() == 3) {
          if (plpc.getPriceUsage() == 1) {
            if (priceType.getTypeOfWash() != 4) {
              throw new RestPreconditionFailedException("PLC094");
            }
          }
        }
        if (plpc.getChargeWashesOnlyForCOG() == 0 || plpc.getChargeWashesOnlyForCOG() == 2) {
          if (priceType.getTypeOfWash() != 1) {
            throw new RestPreconditionFailedException("PLC095");
          }
        } else if (plpc.getChargeWashesOnlyForCOG() == 3) {
          if (priceType.getTypeOfWash() != 2) {
            throw new RestPreconditionFailedException("PLC096");
          }
        }
        if (priceType.getStartDate() != null) {
          servicesUtils.validateDate(priceType.getStartDate());
          startDate = Date.valueOf(
              ABSDateUtils.fromLongToLocalDate(priceType.getStartDate().longValue()));
        }
        // Example: a lifespan starting on the 1st and ending on the 31st accepts start dates from
        // the 1st to the 31st; one day earlier fails.
        boolean fitLifeSpan = (ABSDateUtils.compareSQLDates(startDate, plpc.getDateActive()) >= 0)
            && (ABSDateUtils.compareSQLDates(startDate, plpc.getDateInactive()) <= 0);
        if (!fitLifeSpan) {
          throw new RestPreconditionFailedException("PLC045");// "Price list does not fit lifespan plpc!"
        }
        custPrice = (CustomerWashPrice) pdPrices.findCustomerPrice(1, plpc, startDate, false, true, false);
        if (custPrice != null && (ABSDateUtils.compareSQLDates(startDate, custPrice.getStartDate()) == 0)) {
          if (priceType.getWashPrice() == null) {
            throw new RestPreconditionFailedException("PLC112");
          }
          custPrice.setDbFlag('U');
          custPrice.setPrice(Double.valueOf(priceType.getWashPrice().toString()));
        } else {
          custPrice = new CustomerWashPrice();
          int priority = pdPrices.getSpecificPriceListPriority(plpc.getCustomer().getID(), 1, startDate);
          if (priority <= 0) {
            throw new RestPreconditionFailedException("PLC022");// "Customer has no wash price lists available!"
          }
          if (priceType.getWashPrice() == null) {
            throw new RestPreconditionFailedException("PLC112");
          }
          custPrice.setPrice(Double.valueOf(priceType.getWashPrice().toString()));
          custPrice.setPriority(priority);
          custPrice.setProductListPerCustomer(plpc);
          custPrice.setStartDate(startDate);
          custPrice.setPriceType(priceType.getTypeOfWash()); // type of prices
          custPrice.setGeneralPriceList(null);
          custPrice.setDbFlag('I');
        }
        washPricesList.add(custPrice);
      }
      plpc.setAllPrices(1, washPricesList);
    }
  }

  /**
   * Builds the rent price list (type 2). The list is ignored silently when
   * GARMENTRENTSPECIFICATION is 3 or 5, or for billing method 3 with price usage 3. Each entry is
   * matched to a stored price by type of rent and changes per week, must fit the lifespan, and is
   * updated or created with the rules below.
   */
  private void rentPriceTypeAction(ProductListPerCustomerRequestDTO plpcType,
      PricesPDHelper pdPrices,
      Date currentDate, ProductListPerCustomer plpc)
      throws ServerArchipelException, RestPreconditionFailedException, RestBadRequestException {

    int ssGarmentRentSpecification = systemSettingsAndModulesMgr.getIntSettingValue("GARMENTRENTSPECIFICATION");
    if (plpcType.getRentPriceType() != null && !plpcType.getRentPriceType().isEmpty()) {
      if (ssGarmentRentSpecification == 3 || ssGarmentRentSpecification == 5) {
        return;
      }
      if ((plpc.getBillingMethod() == 3) && (plpc.getPriceUsage() == 3)) {
        return;
      }
      CustomerRentPrice custRentPrice = null;
      List<GenericPrice> rentPricesList = new ArrayList<>();
      Date startDate = currentDate;

      for (RentPriceTypeDTO rentPriceType : plpcType.getRentPriceType()) {
        if (rentPriceType.getStartDate() != null) {
          servicesUtils.validateDate(rentPriceType.getStartDate());
          startDate = Date.valueOf(
              ABSDateUtils.fromLongToLocalDate(rentPriceType.getStartDate().longValue()));
        }
        // A missing changes-per-week value counts as 0 for the lookup, so a request without it
        // matches only prices stored with 0.
        custRentPrice = (CustomerRentPrice) pdPrices
            .findChangesPerWeekPrice(
                rentPriceType.getTypeOfRent(),
                rentPriceType.getChangesPerWeek() != null ? rentPriceType.getChangesPerWeek().intValue() : 0,
                plpc.getCustomer().getID(),
                plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(),
                plpc.getFinishingMethod().getID(),
                startDate, false, false, false);
        // The lifespan check runs after the lookup but before any change, so a date outside the
        // lifespan fails even when a matching price exists.
        boolean fitLifeSpan = (ABSDateUtils.compareSQLDates(startDate, plpc.getDateActive()) >= 0)
            && (ABSDateUtils.compareSQLDates(startDate, plpc.getDateInactive()) <= 0);
        if (!fitLifeSpan) {
          throw new RestPreconditionFailedException("PLC045");// "Price list does not fit lifespan plpc!"
        }

        if (custRentPrice != null && (ABSDateUtils.compareSQLDates(startDate, custRentPrice.getStartDate()) == 0)) {
          if (rentPriceType.getRentPrice() == null) {
            throw new RestPreconditionFailedException("PLC111");
          }
          custRentPrice.setPrice(Double.valueOf(rentPriceType.getRentPrice().toString()));
          custRentPrice.setDbFlag('U');
          // On update, changes per week is replaced only for rent types 2 and 4 and only when the
          // request carries a value.
          if ((custRentPrice.getTypeOfRent() == 2 || (custRentPrice.getTypeOfRent() == 4))
              && ((rentPriceType.getChangesPerWeek() != null))) {
            custRentPrice.setChangesPerWeek(rentPriceType.getChangesPerWeek().intValue());
          }
        } else {
          custRentPrice = new CustomerRentPrice();
          int priority =

              pdPrices.getSpecificPriceListPriority(plpc.getCustomer().getID(), 2, startDate);
          if (priority <= 0) {
            throw new RestPreconditionFailedException("PLC021");// "Customer has no rent price lists avaialable for the specified date!"
          }
          if (rentPriceType.getRentPrice() == null) {
            throw new RestPreconditionFailedException("PLC111");
          }
          custRentPrice.setPrice(Double.valueOf(rentPriceType.getRentPrice().toString()));
          custRentPrice.setPriority(priority);
          custRentPrice.setProductListPerCustomer(plpc);
          custRentPrice.setStartDate(startDate);
          custRentPrice.setTypeOfRent(rentPriceType.getTypeOfRent());
          // New prices of rent type 2 or 4 must carry changes per week, or ABS007 follows.
          if ((custRentPrice.getTypeOfRent() == 2 || (custRentPrice.getTypeOfRent() == 4))
              && ((rentPriceType.getChangesPerWeek() == null))) {
            throw new RestPreconditionFailedException("ABS007");// mandatory error
          }
          // Rent type 8 takes its invoice frequency number from the request, or else from the
          // customer's invoice frequency. Either way it must be 10, 40 or 110, otherwise PLC118.
          if (custRentPrice.getTypeOfRent() == 8) {
            if (rentPriceType.getInvoiceFrequencyNumber() != null) {
              custRentPrice.setInvoiceFrequencyNumber((rentPriceType.getInvoiceFrequencyNumber()));

            } else {
              custRentPrice.setInvoiceFrequencyNumber(plpc
                  .getCustomer().getInvoiceFrequency().getInvoiceFrequencyNumber());
            }
            if (!(custRentPrice.getInvoiceFrequencyNumber() == 10 || (custRentPrice
                .getInvoiceFrequencyNumber() == 40) || (custRentPrice
                    .getInvoiceFrequencyNumber() == 110))) {
              throw new RestPreconditionFailedException("PLC118");
            }
          }
          custRentPrice.setChangesPerWeek(rentPriceType.getChangesPerWeek() != null
              ? rentPriceType.getChangesPerWeek().intValue() : 0);
          custRentPrice.setGeneralPriceList(null);
          custRentPrice.setDbFlag('I');
        }
        rentPricesList.add(custRentPrice);
      }
      plpc.setAllPrices(2, rentPricesList);
    }
  }

  private void imageCareAction(ProductListPerCustomerRequestDTO plpcType, ProductListPerCustomer plpc)
      throws RestPreconditionFailedException, ServerArchipelException {
    // With the IMAGECARE module active, the image care value is mandatory and must be 0 to 7.
    // Without the module, sending either image care field fails.
    if (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE)) {
      if (plpcType.getImageCare() == null) {
        throw new RestPreconditionFailedException("ABS007", null, "ImageCare is mandatory.");
      }
      if (plpcType.getImageCare().intValue() < 0 || plpcType.getImageCare().intValue() > 7) {
        throw new RestPreconditionFailedException("PLC099");// "The image care estimation must be between 0 and 7"
      }
      plpc.setImageCare(plpcType.getImageCare());
      // A price is handled only when one is sent and the image care value is not 0. It replaces
      // the whole type 9 list with one price.
      if (plpcType.getImageCarePrice() != null && plpc.getImageCare() != 0) {
        // The current price at the entry's start date is updated when found. Otherwise a new price
        // starts on the entry's start date.
        CustomerImageCarePrice custImageCarePrice = pdCustomerImageCarePrice.getCurrentCustomerImageCarePrice(plpc, plpc.getDateActive());
        List<GenericPrice> custImageCarePriceList = new ArrayList<>();

        if (custImageCarePrice != null) {
          custImageCarePrice.setDbFlag('U');
          custImageCarePrice.setPrice(Double.valueOf(plpcType.getImageCarePrice().toString()));
        } else {
          custImageCarePrice = new CustomerImageCarePrice();
          custImageCarePrice.setPrice(Double.valueOf(plpcType.getImageCarePrice().toString()));
          custImageCarePrice.setProduct(plpc.getProduct());
          custImageCarePrice.setSizeDefinition(plpc.getSizeDefinition());
          custImageCarePrice.setGeneralPriceList(null);
          custImageCarePrice.setStartDate(plpc.getDateActive());
          custImageCarePrice.setCustomer(plpc.getCustomer());
          custImageCarePrice.setDbFlag('I');
        }
        custImageCarePriceList.add(custImageCarePrice);
        plpc.setAllPrices(9, custImageCarePriceList);
      }
    } else {
      if (plpcType.getImageCare() != null) {
        throw new RestPreconditionFailedException("PLC053");// "Imagecare changes prohibited!<br>  The module is not activated!"
      }
      if (plpcType.getImageCarePrice() != null) {
        throw new RestPreconditionFailedException("PLC110");
      }
    }
  }

  /**
   * Runs only for new entries, so these combinations are never checked again on update, where the
   * billing method cannot change anyway.
   */
  private void billingMethodCheck(boolean addMode, ProductListPerCustomerRequestDTO plpcType, ProductListPerCustomer plpc)
      throws ServerArchipelException, RestPreconditionFailedException {
    if (!addMode) {// only for new plpc
      return;
    }
    Customer customer = plpc.getCustomer();
    Product product = plpc.getProduct();
    int billingMethod = plpc.getBillingMethod();
    // Billing method 6 needs a correctly set-up product, no season type, a product other than
    // merchandise type 2, at most one distribution point for the customer and at most one B
    // delivery day.
    if (billingMethod == 6) {
      if (ProductListPerCustomerUtils.productNotCorrectlySetupBM6(product)) {
        throw new RestPreconditionFailedException("PLC048");
      }
      if (plpcType.getSeasonTypeCode() != null) {
        throw new RestPreconditionFailedException("PLC049");
      }
      if (product.getTypeOfMerchandise() == 2) {
        throw new RestPreconditionFailedException("PLC050");
      }
      ArrayList<DistributionPoint> dpList = this.customerService.getAllDistributionPointsPerCustomer(customer.getID(), false, -999L);
      if ((dpList != null) && (dpList.size() > 1)) {
        throw new RestPreconditionFailedException("PLC051");
      }
      int countBdays = ProductListPerCustomerUtils.countCustomerBDeliveryDays(customer);
      if (countBdays > 1) {
        throw new RestPreconditionFailedException("PLC052");
      }
    }

    // A "*" size is refused for billing method 2 only when the product has merchandise type 2.
    if (billingMethod == 2 && (plpc.getSizeDefinition().getCode().equals("*") &&
        product.getTypeOfMerchandise() == 2)) {
      throw new RestPreconditionFailedException("PLC102", null,
          "Billing Method " + billingMethod + " is not allowed. Size is " + plpc.getSizeDefinition().getCode()
              + " product type of merchandise is " + product.getTypeOfMerchandise());
    }

    // Merchandise type 3 accepts billing method 4 and nothing else.
    if (product.getTypeOfMerchandise() == 3 && billingMethod != 4) {
      throw new RestPreconditionFailedException("PLC102", null,
          "Only Billing Method 4 is allowed for products with type of merchandise " + product.getTypeOfMerchandise());
    }

    // The message names only the failing parts. Example: billing method 5, merchandise type 3 and
    // customer related 0 give "Billing Method 5 is not allowed. Product type of merchandise is 3
    // customer related is 0".
    if (billingMethod == 5 && (product.getTypeOfMerchandise() == 3 || product.getTypeOfMerchandise() == 4
        || customer.getCustomerRelated() == 0)) {
      throw new RestPreconditionFailedException("PLC102", null,
          "Billing Method " + billingMethod + " is not allowed." +
              ((product.getTypeOfMerchandise() != 3 && product.getTypeOfMerchandise() != 4) ? ""
                  : (" Product type of merchandise is " + product.getTypeOfMerchandise()))
              +
              (customer.getCustomerRelated() == 0 ? (" customer related is " + customer.getCustomerRelated()) : ""));
    }
  }

  private int getPLPCBillingMethodFromRequest(ProductListPerCustomerRequestDTO plpcType, boolean addMode)
      throws RestPreconditionFailedException, ServerArchipelException {
    // A missing billing method is mandatory for an add (PLC120). On update it returns -1, which
    // getPLPCFromRequest reads as "not changed".
    if (plpcType.getBillingMethod() == null) {
      if (addMode) {
        throw new RestPreconditionFailedException("PLC120");
      } else {
        return -1;// not modified
      }
    }

    int billingMethod = plpcType.getBillingMethod().intValue();
    boolean billingMethodAllowed = false;
    String sysSettingBM = null;
    switch (billingMethod) {
      case 1:
        billingMethodAllowed = systemSettingsAndModulesMgr.getBooleanSettingValue("BILL1FLATRATEDRENT");
        sysSettingBM = "BILL1FLATRATEDRENT";
        break;
      case 2:
        billingMethodAllowed = systemSettingsAndModulesMgr.getBooleanSettingValue("BILL2RENTBASEDONMIN");
        sysSettingBM = "BILL2RENTBASEDONMIN";
        break;
      case 3:
        billingMethodAllowed = systemSettingsAndModulesMgr.getBooleanSettingValue("BILL3CIRCULATINGINV");
        sysSettingBM = "BILL3CIRCULATINGINV";
        break;
      case 4:
        billingMethodAllowed = systemSettingsAndModulesMgr.getBooleanSettingValue("BILL4PIECERENTONLY");
        sysSettingBM = "BILL4PIECERENTONLY";
        break;
      case 5:
        billingMethodAllowed = systemSettingsAndModulesMgr.getBooleanSettingValue("BILL5LEASE");
        sysSettingBM = "BILL5LEASE";
        break;
      case 6:
        billingMethodAllowed = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
        break;
      default:
        billingMethodAllowed = false;
        break;
    }
    // Billing method 6 depends on its module and has no setting name, so it gets its own PLC018
    // without a hint.
    if (!billingMethodAllowed && billingMethod == 6) {
      throw new RestPreconditionFailedException("PLC018");// Using Billing Method 6 is not allowed. Module is not active.
    }
    // Methods 1 to 5 that are switched off give PLC018 plus the name of the setting to check. Any
    // other number has no setting name and gives PLC102. Example: 7 gives "Billing Method 7 is not
    // allowed."
    if (!billingMethodAllowed) {
      throw new RestPreconditionFailedException(sysSettingBM != null ? "PLC018" : "PLC102", null,
          "Billing Method " + billingMethod + " is not allowed." +
              (sysSettingBM != null ? (" Please check " + sysSettingBM + " system setting.") : ""));
    }
    return billingMethod;
  }

  /**
   * Sets srcMethod to 4 if the current BM6 factors of the PLPC have an inventoryMaintPerc greater than 0.0,
   * otherwise to 0. The factors are only looked up when the weekly usage changes.
   * An inventoryMaintPerc that is null in the database stays null.
   *
   * @param plpc
   * @param plpcType
   * @throws ServerArchipelException
   */
  private void determineInventoryMaintPercUsingBM6Factors(ProductListPerCustomer plpc, ProductListPerCustomerRequestDTO plpcType)
      throws ServerArchipelException {

    PLPCBM6 plpcbm6orig = null;
    FactorsBM6 factorsBM6PLPCLevel = null;
    // BM6 factors are fetched only when the requested weekly usage differs from the one on the BM6
    // holder. With the same weekly usage, factorsBM6PLPCLevel stays null and the SRC method
    // becomes 0.
    if ((plpc.getPlpcBM6() != null) &&
        (plpc.getPlpcBM6().getWeeklyUsage()) != plpcType.getWeeklyUsage()) {
      factorsBM6PLPCLevel = this.pdProductListPerCustomer.getBM6CurrentFactors(plpc.getID());
    }

    // Keep inventoryMaintPerc null if it is null in the database
    if (plpc.getPlpcBM6() != null) {
      // The stored BM6 row is reloaded so that its null maintenance percentage can be copied back
      // over whatever the loaded entry holds.
      plpcbm6orig = new PLPCBM6(plpc.getPlpcBM6().getID());
      this.pdPLPCbm6.load(plpcbm6orig);
      if ((plpcbm6orig.getInventoryMaintPerc() == null)) {
        plpc.getPlpcBM6().setInventoryMaintPerc(null);
      }
    }

    if ((factorsBM6PLPCLevel != null) &&
        (factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc() != null) &&
        factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc() > 0.0) {
      // Factors with a positive maintenance percentage give SRC method 4, a value outside the 0 to
      // 3 range that setPLPCSrcMethod accepts from requests.
      plpc.setSrcMethod(4);

      // Skip the SRC method update for this PLPC
      if (plpc.getDummyGroup() == null) {
        // The skip flag is set only on a newly created dummy group; an entry that already has one
        // keeps that group's flag as it is.
        plpc.setDummyGroup(new MyDummyGroup(plpc));
        plpc.getDummyGroup().setSkipUpdateSRCMethod(true);
      }

    } else {
      plpc.setSrcMethod(0);
    }
  }

  /**
   * Returns the default mat quality grade.
   * 
   * @return the default mat quality grade
   * @throws ServerArchipelException
   * @throws RestPreconditionFailedException if there is no default mat quality grade
   */
  private QualityGrade getDefaultMatQualityGrade() throws ServerArchipelException, RestPreconditionFailedException {
    // The quality grade for new garments serves as the mat default.
    QualityGrade matQualityGrade = garmentService.getQualityGradeForNewGarment();
    if (matQualityGrade == null) {
      throw new RestPreconditionFailedException("PLC087");// There is no default Mat Quality Grade!
    }
    return matQualityGrade;
  }

  /**
   * Loads a customer by number and checks it against the flags. Lookup failure and IDs of 0 or
   * less both give CUS001.
   */
  protected Customer validateCustomer(long customerNumber, Date dateActiveToCheckFor, boolean isCalledFromPrlpc,
      boolean shouldBeActive, boolean shouldBeDebtor) throws RestWebServicesException, ServerArchipelException {
    long customerID = -1;
    try {
      customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(customerNumber));
    } catch (ExhaustedResultSetException erse) {
      customerID = -1;
    }
    if (customerID <= 0) {
      throw new RestPreconditionFailedException("CUS001");
    }
    Customer cust = new Customer(customerID);
    pdCustomer.loadInfo(cust);
    // When no date is given, the check date is today, or for the isCalledFromPrlpc case the later
    // of today and the customer's start date.
    if (shouldBeActive) {
      Date currentDate = new Date(System.currentTimeMillis());
      if (dateActiveToCheckFor == null) {
        if (isCalledFromPrlpc) {
          try {
            dateActiveToCheckFor = ABSDateUtils.getMaxDate(currentDate, cust.getDateActive());
          } catch (Exception e) {
            // the date to check for stays unset
          }
        } else {
          dateActiveToCheckFor = currentDate;
        }
      }
      // The customer must end strictly after the check date. Example: a customer ending on the
      // same day the entry starts fails with CUS002.
      if (ABSDateUtils.compareSQLDates(cust.getDateInactive(), dateActiveToCheckFor) <= 0) {
        throw new RestPreconditionFailedException("CUS002", null,
            "Customer date inactive smaller or equal with " + dateActiveToCheckFor);
      }
    }
    // With shouldBeDebtor on, a customer whose debtor is another customer fails with CUS014; no
    // debtor, or itself as debtor, passes.
    if (shouldBeDebtor && cust.getDebtor() != null && cust.getDebtor().getID() != cust.getID()) {
      throw new RestPreconditionFailedException("CUS014");
    }
    return cust;
  }

  /**
   * Add entry point: the entry must not exist yet, and every field gets a value or default.
   */
  public GatewayResponseDTO addProductListPerCustomer(ProductListPerCustomerRequestDTO request)
      throws RestWebServicesException, ServerArchipelException {
    return processProductListPerCustomer(request, true);
  }

  /**
   * Update entry point: the entry must exist, and only the fields the request carries are changed.
   */
  public GatewayResponseDTO updateProductListPerCustomer(ProductListPerCustomerRequestDTO request)
      throws RestWebServicesException, ServerArchipelException {
    return processProductListPerCustomer(request, false);
  }

  /**
   * Returns the paged result from pdProductListPerCustomerRest as it comes. Only when that result
   * is null or has no resources is a different list returned.
   */
  public PaginableList<ProductListPerCustomerResponseDTO> getProductListPerCustomer(
      ProductListPerCustomerRequestParamDTO productListPerCustomerRequestParamDTO,
      PaginationRequestParamDTO paginationRequestParam) throws ServerArchipelException {
    List<ProductListPerCustomerResponseDTO> plpcList = new ArrayList<ProductListPerCustomerResponseDTO>();

    PaginableList<ProductListPerCustomerResponseDTO> paginableList = null;
    ProductListPerCustomerResponseDTO response = new ProductListPerCustomerResponseDTO();

    paginableList = pdProductListPerCustomerRest.getProductListPerCustomer(productListPerCustomerRequestParamDTO,
        paginationRequestParam);

    // In that case the caller gets a new PaginableList holding one empty response DTO, built with
    // 0L and null, instead of an empty list.
    if (paginableList == null || paginableList.getResourceList() == null || paginableList.getResourceList().isEmpty())
      plpcList.add(response);
    return plpcList.isEmpty() ? paginableList : new PaginableList<ProductListPerCustomerResponseDTO>(plpcList, 0L, null);
  }

}
