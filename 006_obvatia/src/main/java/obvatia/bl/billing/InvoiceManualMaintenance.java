/*
 * Builds and maintains manually entered invoices. It fills an invoice header from customer,
 * debtor, contract and resident-client data, and fills product, weighing, minimum amount and
 * miscellaneous lines. It then creates or recalculates the lines generated from them (special
 * charges, the minimum invoice amount line, tax lines) together with their currency, cost center
 * and per-line tax records. Plant settings and module flags are read in postConstruct, and line
 * types, sequences and the tax country are cached lazily, so one instance carries state from call
 * to call. refreshDBInfoForManualIH sets the line-number windows and the special charge applied to
 * special charge lines; until it runs, those windows stay at zero. getVirtualInvoiceHeader
 * recomputes the same generated lines in memory only, marking them with database flags instead of
 * storing them.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceHeaderCurrency;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineCurrency;
import obvatia.dal.billing.PDInvoiceLineTax;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDInvoiceLineVariousCurrency;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.PDStates;
import obvatia.dal.billing.PDTaxDefinition;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCostCenterSpecialCharge;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDPaymentTerms;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientBillingInfo;
import obvatia.dal.pwb.PDClientContactPerson;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.pwb.PDClientInvoiceCategoryCharge;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ExceptionHandler;

import jakarta.annotation.PostConstruct;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.customer.PricesPDHelper;
import java.util.HashMap;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.GenericSpecialChargePrice;
import java.util.Collections;
import obvatia.bl.garment.ReasonCode;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.math.BigDecimal;
import obvatia.bl.invgen.line.InvoiceLineTaxGenerator;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.HelperService;
import obvatia.bl.customer.CustomerCode;

/**
 * Prototype scope gives each injection point its own instance. That matters because the instance
 * keeps the tax country, cached line types, plant sequences, line-number windows and rounding mode
 * between calls, and this state must not leak between invoices handled by different callers.
 */
@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@SuppressWarnings("unchecked")
public class InvoiceManualMaintenance implements MethodObject
{

  //	primary data layer classes for related descendants
  private PDCustomer pdCustomer;
  /**
   * Data-layer objects used to load and store billing, customer, client and tax records; none of
   * them is assigned in this class.
   */
  private PDCustomerSpecialCharge pdCustomerSpecialCharge;
  private PDCustomerBillingInfo pdCustomerBillingInfo;
  private PDTaxGroup pdTaxGroup;
  private PDInvoiceLine pdInvoiceLine;
  private PDInvoiceLineType pdInvoiceLineType;
  private PDSpecialCharge pdSpecialCharge;
  private PDProductListPerCustomer pdProductListPerCustomer;
  private PDProductFinishingMethod pdProductFinishingMethod;
  private PDWeighingCategory pdWeighingCategory;
  private PDContactPerson pdContactPerson;
  private PDPlantInvoiceLineType pdPlantInvoiceLineType;
  private PDContractsPerCustomer pdContractsPerCustomer;
  private PDCountry pdCountry;
  private PDPlant pdPlant;
  private PDStates pdStates;

  //	plwb
  protected PDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
  protected PDClientContactPerson pdClientContactPerson;
  protected PDClient pdClient;
  protected PDClientBillingInfo pdClientBillingInfo;
  protected PDClientInvoiceCategory pdClientInvoiceCategory;
  protected PDDeliveryPoint pdDeliveryPoint;
  private PDAddress pdAddress;
  private PDCustomerActivities pdCustomerActivities;
  protected PDTaxDefinition pdTaxDefinition;
  protected PDPaymentTerms pdPaymentTerms;
  protected PDBusinessUnit pdBusinessUnit;
  protected PDInvoiceHeader pdInvoiceHeader;
  protected PDCityCounty pdCityCounty;
  protected PDContractCustomer pdContractCustomer;
  protected PDPurchaseOrderHeader pdPurchaseOrderHeader;
  protected PDCostCenterSpecialCharge pdCostCenterSpecialCharge;
  protected PDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
  protected PDInvoiceLineVariousCurrency pdInvoiceLineVariousCurrency;
  protected PDInvoiceLineCurrency pdInvoiceLineCurrency;
  protected PDCurrencyExchangeRate pdCurrencyExchangeRate;
  protected PDCurrency pdCurrency;

  private PDInvoiceLineTax pdInvoiceLineTax;

  //	-------------------------------------
  private Session session = ServerSessionMgr.getCurrentSession();
  /**
   * Line-number windows per generated line type: SC for special charges (type 16), MA for the
   * minimum amount (17), TA for taxes (18). All are zero until refreshDBInfoForManualIH sets them,
   * and getNextLineNumber hands the matching pair to the data layer.
   */
  private int minRange_SC = 0, maxRange_SC = 0, minRange_MA = 0, maxRange_MA = 0, minRange_TA = 0, maxRange_TA = 0;
  /**
   * Country used for every tax-group lookup. refreshTaxableCountry, refreshDBInfoForManualIH and
   * calculateTaxGroupForVertex overwrite it, and a null value makes fillRelatedTaxGroup,
   * createOrUpdateTaxGroupLines and the consolidated-tax method skip taxes.
   */
  private Country taxableCountry;

  //	-------------------------------------
  protected boolean useLegalNameBillTo = true, useLegalNameDelTo = true, hasContractPO;
  /**
   * Module flag for special size pricing; useSpecialCharge requires it together with the customer
   * flag and the plant option for the price type.
   */
  protected boolean hasChargeSpecialSize;
  /**
   * Invoice line types for special charges (16), taxes (18) and the minimum amount (17); each is
   * loaded on first use by its getter and then reused.
   */
  private InvoiceLineType invoiceLineTypeSC = null;
  private InvoiceLineType invoiceLineTypeTAX = null;
  private InvoiceLineType invoiceLineTypeMIN = null;
  /**
   * Plant sequence numbers per generated line type. Each has its own Read flag, so a null result,
   * meaning the type has no sequence for the plant, is cached as well and not queried again.
   */
  private Integer seqSpecialCharges = null;
  private boolean seqSpecialChargesRead = false;
  private Integer seqMinimumAmount = null;
  private boolean seqMinimumAmountRead = false;
  private Integer seqTaxes = null;
  private boolean seqTaxesRead = false;
  /**
   * Set by getTaxCountry; under a US tax definition it stays null.
   */
  private Country taxCountry = null;
  private boolean taxCountryRead = false;
  /**
   * Percentage special charge linked to the special charge line type. It is applied to other
   * special charge lines, so the per-line loops skip it and
   * updateSpChargeAppliedToSpecialChargeInvLine computes it separately.
   */
  protected SpecialCharge spChargeAppliedToSpChargeInvLine = null;
  /**
   * Tax groups whose state tax is suppressed, loaded by loadStatesTaxGroup; while it is null or
   * empty no group counts as suppressed.
   */
  private List suppressPerTaxGroup;
  /**
   * Boolean object as a three-state cache: null until isTaxDefinitionUS first reads the setting.
   */
  private Boolean isTaxDefUS = null;

  /**
   * True unless the ZEROAMOUNTINVOICELINES setting is 3. When true, a US state tax line is created
   * even when its base amount is zero.
   */
  protected boolean zeroLines;
  /**
   * Rounding mode for generated amounts. With value 3, percentage amounts are rounded to whole
   * units (and special charges pass through round5); any other value rounds to the currency's
   * invoice amount decimals. setRoundTotalAmntInvoice replaces it with the customer currency's
   * rounding method.
   */
  private int roundTotalAmntInvoice;
  protected boolean hasInvoiceCurrency;
  /**
   * With exchangeRateDetermination 0 the rate stored on the currency is used; with any other value
   * the exchange rate table is used. With exchangeRateDateDetermination 0 the rate date is the
   * invoice date; with any other value it is the day before.
   */
  protected int exchangeRateDetermination;
  protected int exchangeRateDateDetermination;
  /**
   * Plant option read by the PriceTypeBySSChargeSpecialSize checks to decide whether rent,
   * replacement or sales prices take part in special size pricing.
   */
  protected int sizeSpecialChargeOptions;
  public static final String EMPTY_STRING = "";
  /**
   * Currencies for slots 1 and 2 of createOrUpdateInvoiceHeaderCurrencyWithLines; slot 0 is the
   * header currency. They are set by callers through the setters.
   */
  private Currency plantCountryCurrency = null;
  private Currency customerInvoiceCurrency = null;
  /**
   * INVOICELINETAX module: tax amounts come from per-line tax records instead of percentage times
   * base.
   */
  private boolean hasInvoiceLineTax = false;
  /**
   * VERTEXTAX module: fillRelatedTaxGroup only handles special charge lines, and
   * calculateTaxGroupForVertex attaches taxes per line.
   */
  private boolean hasVertexTax = false;

  private AppServerCache appServerCache;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * Reads plant settings and module flags once after construction. A failure in the first group of
   * settings goes to the server exception handler. A failure in the exchange-rate and size
   * settings is only logged, which leaves the remaining ints of that group at their previous
   * values (zero on a fresh instance).
   */
  @PostConstruct
  public void postConstruct() throws ServerArchipelException
  {
    try
    {
      // Both legal-name flags are cleared before the lookup, so without a current business unit
      // they end up false despite their true initializers; useLegalNameBillTo later picks the
      // debtor's legal name over its plain name.
      useLegalNameBillTo = false;
      useLegalNameDelTo = false;
      if (session.getCurrentBusinessUnit() != null)
      {
        useLegalNameBillTo = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USELEGALNAMEBILLTO");
        useLegalNameDelTo = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USELEGALNAMEDELTO");
      }
      // Any setting value other than 3 turns zero-amount tax lines on.
      zeroLines = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ZEROAMOUNTINVOICELINES") != 3;
      // The plant's default rounding mode; fillManualInvoiceHeaderInfo may replace it with the
      // customer currency's method.
      roundTotalAmntInvoice = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROUNDTOTALINVOICEAMNT");
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle((ex));
    }

    // Module flags are read outside the try blocks, so any exception from them reaches the caller
    // of postConstruct.
    hasContractPO = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);
    hasInvoiceCurrency = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY);
    hasChargeSpecialSize = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
    hasInvoiceLineTax = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICELINETAX);
    hasVertexTax = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);

    try
    {
      // Read separately so that a missing currency or size setting does not stop the other
      // settings above from being applied.
      exchangeRateDetermination = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXCHANGERATEDETERMINATION");
      exchangeRateDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXCHRATEDATEDETERMINATION");
      sizeSpecialChargeOptions = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "SIZESPECIALCHARGEOPTIONS");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
    }
  }

  /**
   * Passing -1 means no customer, so a US definition falls back to the plant-wide taxable country.
   */
  public void refreshTaxableCountry() throws ServerArchipelException
  {
    refreshTaxableCountry(-1);
  }

  /**
   * Only acts under a US tax definition. A customer ID of 0 or more loads that customer's taxable
   * country, and a negative ID loads the general one. Outside US definitions taxableCountry is
   * left as it is, typically the value set by refreshDBInfoForManualIH.
   */
  public void refreshTaxableCountry(long cust_id) throws ServerArchipelException
  {
    try
    {
      if (isTaxDefinitionUS())
      {
        if (cust_id > -1)
        {
          taxableCountry = pdCountry.getTaxableCountryOfCustomer(cust_id);
        }
        else
        {
          taxableCountry = pdCountry.getTaxableCountry();
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle((ex));
    }
  }

  /**
   * Not cached: every call asks the settings manager again. Conversion sessions and a setting that
   * cannot be read both give false.
   */
  public boolean isSettlementActive()
  {
    if (!session.isConversion())
    {
      try
      {
        return systemSettingsAndModulesMgr.isSettlementActive(session);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handleWithLogOnly(e, "System Setting SETTLEMENTACTIVE not found!");
        return false;
      }
    }
    return false;
  }

  /**
   * Reads the US tax definition flag on the first call and caches it for the lifetime of the
   * instance. Conversion sessions and read failures are both cached as non-US.
   */
  public boolean isTaxDefinitionUS()
  {
    if (isTaxDefUS == null)
    {
      if (!session.isConversion())
      {
        try
        {
          isTaxDefUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(session);
        }
        catch (Exception e)
        {
          ExceptionHandlerServer.handleWithLogOnly(e, "System Setting TAXDEFINITION not found!");
          isTaxDefUS = Boolean.FALSE;
        }
      }
      else
      {
        isTaxDefUS = Boolean.FALSE;
      }
    }
    return isTaxDefUS.booleanValue();
  }

  /**
   * Without a customer: no US country refresh, and the first linked special charge becomes the
   * applied charge.
   */
  public void refreshDBInfoForManualIH() throws ServerArchipelException
  {
    refreshDBInfoForManualIH(-1);
  }

  /**
   * Prepares the per-invoice state that later calls rely on: the taxable country, the plant's
   * country and language, the special charge applied to special charge lines (the first percentage
   * charge linked to line type 16 by the INVOICELINETYPECHARGE query), and the line-number
   * windows. If an exception occurs before the windows are set, it is handled and the method
   * returns with all windows still zero.
   */
  public void refreshDBInfoForManualIH(long customer_id) throws ServerArchipelException
  {
    //	1. establish Tax Info
    ArrayList t_alSCharges;
    boolean t_blFound;
    Object obj;
    Iterator iter;
    Integer spTaxes;
    Integer spCharges;
    Integer spMinAmnt;
    int iSeqSC = -1, iSeqMA = -1;
    SpecialCharge sp_charge;
    // All windows are reset first, so a generated line type that has no plant sequence keeps the
    // window 0..0.
    minRange_SC = 0;
    maxRange_SC = 0;
    minRange_MA = 0;
    maxRange_MA = 0;
    minRange_TA = 0;
    maxRange_TA = 0;
//	3. initialize for spcharge PC
    try
    {
      // Under US definitions the country is only refreshed when a customer is given. Otherwise the
      // cached non-US tax country from getTaxCountry is used.
      if (isTaxDefinitionUS())
      {
        if (customer_id > -1)
        {
          taxableCountry = pdCountry.getTaxableCountryOfCustomer(customer_id);
        }
      }
      else
      {
        taxableCountry = getTaxCountry();
      }

      // Plant info is loaded only when the country or the language is missing; later code reads
      // the plant language for special charge and line descriptions.
      if (session.getCurrentBusinessUnit() != null
          && session.getCurrentBusinessUnit().getPlant() != null
          && (session.getCurrentBusinessUnit().getPlant().getCountry() == null
          || session.getCurrentBusinessUnit().getPlant().getLanguage() == null))
      {
        pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
      }

      // spChargeAppliedToSpChargeInvLine (16 = special charge line type)
      t_alSCharges = pdSpecialCharge.loadRelatedChildren(
          "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, "
              + "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP from INVOICELINETYPECHARGE, SPECIALCHARGE "
              + "where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? "
              + "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "
              + "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' "
          , 16L, "obvatia.bl.billing.SpecialCharge");

      //if exists customer special charges select a valid one - otherwise ignore the charge completely
      //if none is found -> not used by the Line Type
      if (t_alSCharges != null && !t_alSCharges.isEmpty())
      {
        // With a customer, the first linked charge that the customer also has (matched by code)
        // becomes the applied charge. If none matches, the field keeps its previous value. Without
        // a customer, the first linked charge is taken as is.
        if (customer_id > -1)
        {
          t_blFound = false;
          iter = t_alSCharges.iterator();
          while (iter.hasNext() && !t_blFound)
          {
            obj = iter.next();
            sp_charge = (SpecialCharge) obj;
            t_blFound = pdCustomerSpecialCharge.isCustomerSpecialCharge(customer_id, sp_charge.getCode());
            if (t_blFound)
            {
              spChargeAppliedToSpChargeInvLine = sp_charge;
            }
          }
        }
        else
        {
          spChargeAppliedToSpChargeInvLine = (SpecialCharge) t_alSCharges.get(0);
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle((ex));
      return;
    }

//	4. initialize for taxes LT
    spTaxes = getSeqTaxes();
    // Taxes get the window 9500–9999 whenever the tax line type has a plant sequence.
    if (spTaxes != null)
    {
      minRange_TA = 9500;
      maxRange_TA = 9999;
    }
//	5. initialize for spcharges LT and minimum amount LT
    spCharges = getSeqSpecialCharges();
    spMinAmnt = getSeqMinimumAmount();
    // The special charge and minimum amount windows are only set when both types have sequences.
    // The lower sequence gets 8000–8999 and the other 9000–9499. Example: special charge sequence
    // 2 and minimum sequence 5 give special charges 8000–8999; with sequences 5 and 2 the minimum
    // line takes 8000–8999. Equal sequences favour special charges.
    if (spCharges != null && spMinAmnt != null)
    {
      iSeqSC = spCharges.intValue();
      iSeqMA = spMinAmnt.intValue();
      if (iSeqSC == Math.min(iSeqSC, iSeqMA))
      {//	charges has first sequence for application
        minRange_SC = 8000;
        maxRange_SC = 8999;
        minRange_MA = 9000;
        maxRange_MA = 9499;
      }
      else
      {//	minimum amount has first sequence for application
        minRange_MA = 8000;
        maxRange_MA = 8999;
        minRange_SC = 9000;
        maxRange_SC = 9499;
      }
    }
  }


  /**
   * Maps the line type to its window and lets the data layer compute the number within that range.
   * Types 16, 17 and 18 use the windows set by refreshDBInfoForManualIH. Every other type uses
   * 0–8000, keeping manually added lines below the generated windows.
   */
  public int getNextLineNumber(long invoiceHeaderID, int type) throws ServerArchipelException
  {
    // 16 = special charges, 17 = minimum amount, 18 = taxes
    if (type == 16)
    {
      return pdInvoiceLine.getMaxLineNumber(invoiceHeaderID, minRange_SC, maxRange_SC);
    }
    else if (type == 17)
    {
      return pdInvoiceLine.getMaxLineNumber(invoiceHeaderID, minRange_MA, maxRange_MA);
    }
    else if (type == 18)
    {
      return pdInvoiceLine.getMaxLineNumber(invoiceHeaderID, minRange_TA, maxRange_TA);
    }
    else
    {
      return pdInvoiceLine.getMaxLineNumber(invoiceHeaderID, 0, 8000);
    }
  }

  /**
   * Without an explicit business unit, the invoice business unit is derived from the debtor's
   * customer activities.
   */
  public void fillManualInvoiceHeaderInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException
  {
    fillManualInvoiceHeaderInfo(invoiceHeader, null);
  }
	/**
	 * Fills a new manual invoice header from its customer and the customer's debtor: debtor
	 * details, billing info, business unit, address, comment, status, credit percentage, contract
	 * data, payment terms and US tax authorities. For resident-client invoices, address, contact,
	 * payment terms and e-mail come from the client instead. The customer, its debtor and the
	 * debtor's billing info with payment terms must be present before the call.
	 */
	public void fillManualInvoiceHeaderInfo(InvoiceHeader invoiceHeader, BusinessUnit invoiceBU) throws ServerArchipelException {
		
		Customer customer 						= invoiceHeader.getCustomer();					
		// Debtor e-mail, number, payment type and name are refreshed from a minimal load and
		// copied onto the debtor already linked to the customer; the name follows
		// useLegalNameBillTo.
		Customer debtor 						= pdCustomer.getCustomerMinimalInfo(customer.getDebtor().getID());		
		customer.getDebtor().setEMail(debtor.getEMail());
		customer.getDebtor().setNumber(debtor.getNumber());
		customer.getDebtor().setLegalName(useLegalNameBillTo ? debtor.getLegalName() : debtor.getName());
		customer.getDebtor().setPaymentType(debtor.getPaymentType());			
		CustomerBillingInfo cbi = null;
		
		// When the customer is its own debtor, the debtor's billing info object is loaded;
		// otherwise a new billing info keyed by the debtor ID is loaded. Later credit percentage,
		// pay-by and send-by values are taken from this object.
		if(customer.getID()  == customer.getDebtor().getID() ){
			cbi=customer.getDebtor().getCustomerBillingInfo();
		}else{
			cbi=new CustomerBillingInfo(customer.getDebtor().getID());
		}
		
		pdCustomerBillingInfo.load(cbi);	
		// With the invoice currency module, the rounding mode follows the customer currency for
		// this instance from here on.
		if(hasInvoiceCurrency){
			setRoundTotalAmntInvoice(customer);
		}
		// Today's date as java.sql.Date, compared with the validity dates of the customer's
		// invoice comment below.
		Date sqlToday = new Date(ABSCalendar.getInstance().getTime().getTime());
		
		invoiceHeader.setOriginalCollectionType(customer.getPaymentMethod());				
		invoiceHeader.setExported(false);
		invoiceHeader.setEmailStatus(0);
		// Invoice type 2 changes how updateMinimumInvoiceAmountLines and getVirtualInvoiceHeader
		// keep or create minimum amount lines.
		invoiceHeader.setInvoiceType(2);
		
		// An explicit business unit wins. Otherwise the debtor's invoice business unit from
		// customer activities is used, and a -1 result from that lookup falls back to the debtor's
		// default business unit.
		if(invoiceBU == null){
			long invoiceBUID = pdCustomerActivities.getInvoiceBUForCustomer(customer.getDebtor().getID());
			if(invoiceBUID != -1){
				invoiceHeader.setInvoiceBusinessUnit(pdBusinessUnit.loadMinimalInfo(invoiceBUID));
			}else{
				invoiceHeader.setInvoiceBusinessUnit(pdBusinessUnit.loadMinimalInfo(customer.getDebtor().getDefaultBU().getID()));
			}
		}else{
			invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
		}
		
		invoiceHeader.setDebtor(customer.getDebtor());								
		// The customer's own invoice address is preferred, with the debtor's as fallback. It is
		// used below when there is no settlement and no suitable cost center address, and for
		// clients whose invoice goes to the customer.
		Address invAddress = customer.getInvoiceAddress()!=null ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress();		
		
		int useBillToAddress = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "USBILLTOADDRESS");
		// Under settlement, USBILLTOADDRESS 1 takes the customer's visit address and any other
		// value the debtor's invoice address. Otherwise a cost center invoice address is only
		// taken when the customer is its own debtor.
		if(isSettlementActive()){
			invoiceHeader.setAddress(useBillToAddress == 1 ? customer.getVisitAddress() : customer.getDebtor().getInvoiceAddress());
		}else{
			if(invoiceHeader.getCostCenter() != null && invoiceHeader.getCostCenter().getInvoiceAddress() != null && invoiceHeader.getDebtor().getID() == invoiceHeader.getCustomer().getID()){
				invoiceHeader.setAddress(invoiceHeader.getCostCenter().getInvoiceAddress());	
			}else{
				invoiceHeader.setAddress(invAddress);
			}
			
		}
		
		// Frequency 200 is the value fillManualPSFMInvoiceLineInfo checks before it sets a
		// processing business unit on product lines.
		invoiceHeader.setInvoiceFrequency(new InvoiceFrequency(200L));
		
		// take the customer's invoice comment when none is set and the comment is valid today
		if(invoiceHeader.getInvoiceComments() == null || "".equals(invoiceHeader.getInvoiceComments().trim())){
			CustomerBillingComment customerBillingComment = customer.getInvoiceComment();	
			// Both validity dates are strict bounds, so a comment whose start or end date is
			// exactly today's is not taken; a missing date also skips it.
			if(customerBillingComment != null && customerBillingComment.getStartDate() != null &&  customerBillingComment.getEndDate() !=null &&
					customerBillingComment.getStartDate().before(sqlToday) && sqlToday.before(customerBillingComment.getEndDate())){				
					invoiceHeader.setInvoiceComments(customerBillingComment.getDescription());								
			}
		}
		
				
		// Status code 1 of status group IN, looked up in the session locale.
		long statusID = appServerCache.getStatusID("IN", "1", session.getLocale());		
		invoiceHeader.setStatus(new Status(statusID));
		invoiceHeader.setCurrency(customer.getCurrency());
		// A positive credit squeeze percentage wins over the payment discount of the billing
		// info's payment terms.
		if(cbi.getCreditSqueezePerc() > 0){
			invoiceHeader.setCreditLimitPerc(cbi.getCreditSqueezePerc());
		}else{	
		 	invoiceHeader.setCreditLimitPerc(cbi.getPaymentTerms().getPaymentDiscount());
		}
		
		invoiceHeader.setConvertedFromLegacy(false);
		// Settlement invoices get no cluster.
		invoiceHeader.setCluster(isSettlementActive() ? null : customer.getInvoiceCluster());		
		// Contract usage 1 copies the PO, contract code and dates from the customer's master
		// contract active at the invoice date, or clears them when there is none. The PO is only
		// touched while SIMPLEINVOICEPO is 0.
		if(customer.getContractUsage() == 1){
			ContractsPerCustomer custContract 					=  pdContractsPerCustomer.getActiveContract(customer.getID(), invoiceHeader.getInvoiceDate());
			ContractCustomer custContractMasterAcc 				= pdContractCustomer.getActiveContractCustomer(customer.getID(), invoiceHeader.getInvoiceDate());
			
			if(custContractMasterAcc != null){
				//reference to the correct PO number
				if(systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 0){
					invoiceHeader.setPurchaseOrder(custContractMasterAcc.getPurchaseOrder());
				}				
				invoiceHeader.setContractCode(custContractMasterAcc.getCode());		
												
				invoiceHeader.setContractStartDate(custContractMasterAcc.getStartDate());
				
				
				// compareSQLDates <= 0 keeps the master contract end date when it is earlier than
				// or equal to the inactive date of the customer contract, otherwise the inactive
				// date.
				if(custContract != null){
					//take the earlier of the two end dates
					invoiceHeader.setContractEndDate(ABSDateUtils.compareSQLDates(custContractMasterAcc.getEndDate(), custContract.getDateInactive()) <= 0 ? custContractMasterAcc.getEndDate() : custContract.getDateInactive());					
				}else{
					invoiceHeader.setContractEndDate(custContractMasterAcc.getEndDate());

				}
				
			}else{
				if(systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 0){
					invoiceHeader.setPurchaseOrder(null);
				}
				invoiceHeader.setContractCode(null);
				invoiceHeader.setContractStartDate(null);
				invoiceHeader.setContractEndDate(null);
				
			}
		}
		
		// Extra names come from the customer only when it has its own invoice address, matching
		// the address choice above; otherwise they come from the debtor.
		if(customer.getInvoiceAddress() == null){
			invoiceHeader.setExtraName1(customer.getDebtor().getExtraname1());
			invoiceHeader.setExtraName2(customer.getDebtor().getExtraname2());
		}else{
			invoiceHeader.setExtraName1(customer.getExtraname1());
			invoiceHeader.setExtraName2(customer.getExtraname2());
		}
		// Parent header ID -999; createOrUpdateInvoiceHeaderCurrencyWithLines only switches to the
		// excl-VAT total when the parent ID equals the header's own ID.
		invoiceHeader.setParentInvoiceHeaderID(-999L);
		
		// Payment terms are read from the billing info attached to the debtor object, not from cbi
		// loaded above, unless the customer is its own debtor and both are the same object.
		invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
		invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
		invoiceHeader.setDeliveryAddress(customer.getVisitAddress());
		invoiceHeader.setPaymentType(customer.getDebtor().getPaymentType());
		invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
		invoiceHeader.setPaymentTermsType(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType());
		// The description is looked up in the customer language, then the session language, else
		// left empty. Placeholders such as [INVOICENR] are substituted by
		// changePaymentTermsDescValues.
		if(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(customer.getLanguage()) !=  null){
			invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(customer.getLanguage()).toString(), invoiceHeader));
		}else if(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()) != null){		
			invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
		}else{
			invoiceHeader.setPaymentTermsDescription("");
		}
		invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
		invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
		invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
		
		// US definitions carry the customer's state, city and county tax authorities on the
		// header. createOrUpdateTaxGroupLines later reads them to build state, city and county tax
		// lines.
		if(isTaxDefinitionUS()) {
			InvoiceHeaderUS ihUS = new InvoiceHeaderUS();
			ihUS.setTaxStates(customer.getStates());
			ihUS.setTaxCity(customer.getCityTaxAuthority());
			ihUS.setTaxCounty(customer.getCountyTaxAuthority());
			invoiceHeader.setInvoiceHeaderUS(ihUS);
		}
		
		// A header with a client part is a resident-client invoice. Document type 3 is set, and
		// address, credit percentage, payment terms, payment type and e-mail are then taken from
		// the client and its invoice category, overriding the customer values set above.
		if(invoiceHeader.getInvoiceHeaderClient() != null) {
			
			invoiceHeader.setDocumentType(3);
			Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
			Address address = null;
			
			pdClient.loadClientExtraInfoForInvoicing(client);
			pdCustomer.loadCustomerResidentialSettings(customer);	
				
			ClientContactPerson clientContactPerson = null;
			
			clientContactPerson=pdClientContactPerson.getInvoiceContactPerson(client.getID());
						
			// Customer clients mode 1 with a private person who has no delivery point gets a
			// placeholder address whose city and zip code are '-'.
			if(customer.getCustomerResidentialSettings().getCustomerClients() == 1 &&  
				  client instanceof ClientPrivatePerson  && ((ClientPrivatePerson)client).getDeliveryPoint() == null	){
			  address = new Address();
			  address.setCity("-");
			  address.setZipCode("-");
			  
		  }else{
			  
			  if(client.getBillingInfo().getSendInvoiceTo() == 0 ){ //invoice address of customer.
				  address = invAddress;
			  }else if(client.getBillingInfo().getSendInvoiceTo() == 1 && clientContactPerson != null){ //send to person
				  invoiceHeader.setContactPerson(new ContactPerson());
				  invoiceHeader.getContactPerson().setName(clientContactPerson.getName());
				  invoiceHeader.getContactPerson().setPhone(clientContactPerson.getPhone());
				  invoiceHeader.getContactPerson().setFax(clientContactPerson.getFax());
				  
				  address = clientContactPerson.getAddress();	
				  if(address == null){
					  address = invAddress;
				  }
			  }else if(client.getBillingInfo().getSendInvoiceTo() == 2 || (client.getBillingInfo().getSendInvoiceTo() == 1 && clientContactPerson  == null ) ){ 
				  //send to the delivery point, also when sending to a person without a contact person
				 
				  DeliveryPoint deliveryPoint = null;
				  // Residents take the delivery point of their room's distribution point under
				  // mode 0, and private persons their own delivery point under mode 1. Any other
				  // combination leaves the address null.
				  if(customer.getCustomerResidentialSettings().getCustomerClients() == 0 &&  client instanceof ClientResident) {
					  deliveryPoint = ((ClientResident)client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();				
				  }
				  
				  if(customer.getCustomerResidentialSettings().getCustomerClients() == 1 &&  client instanceof ClientPrivatePerson  ){
					  deliveryPoint = ((ClientPrivatePerson)client).getDeliveryPoint();				
				  }
				  
				  if(deliveryPoint != null){
					  
					  pdDeliveryPoint.load(deliveryPoint);
					  pdAddress.loadInfo(deliveryPoint.getDeliveryAddress());
					  address = deliveryPoint.getDeliveryAddress();							  
				  }
			  }
		  }
			
			// May be null when no branch above produced an address.
			invoiceHeader.setAddress(address);
			pdClientBillingInfo.loadInfo(client.getBillingInfo());
			
			if(client.getBillingInfo().getInvoiceCategory() != null){										
				pdClientInvoiceCategory.loadInfo(client.getBillingInfo().getInvoiceCategory());
				if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms() !=  null){
					pdPaymentTerms.loadInfo(client.getBillingInfo().getInvoiceCategory().getPaymentTerms());				
				}			
			}
			
			// Credit percentage precedence: the invoice category's squeeze, then the debtor's
			// squeeze, then the category's payment discount, then the debtor's payment discount.
			// Each later source only applies when the earlier ones are zero or missing.
			if(client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0) {
				invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc()); //take share from credit invoice cat.
					
			}else if(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() > 0) {
				invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc()); //take from debtor.
					
			}else{
				if(client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null){
						invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount()); //or discount from invoice category.
					
				}else if(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms() != null){
						invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount()); //or discount from debtor.
						
				}
			}
			
			// The category's payment terms override the debtor terms set earlier. Here the
			// description is taken only in the session language.
			if(client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getPaymentTerms() !=  null){					
				invoiceHeader.setPaymentDiscountDays(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays());
				invoiceHeader.setPaymentTermsType(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentTermType());
				if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage()) != null){		
					invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
				}else{
					invoiceHeader.setPaymentTermsDescription("");
				}
				invoiceHeader.setPaymentDiscount(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());
				invoiceHeader.setDiscountdays2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2());
				invoiceHeader.setPaymentDiscount2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2());
			}	
			
			invoiceHeader.setPaymentType(client.getBillingInfo().getPaymentType());			
			
			invoiceHeader.getInvoiceHeaderClient().setSendInvoiceTo(client.getBillingInfo().getSendInvoiceTo());
			if(client instanceof ClientResident) {
				invoiceHeader.getInvoiceHeaderClient().setRoomNumber(((ClientResident)client).getDepartmentRoom().getRoomNumber());
			}
			
			// Client type 0 is a resident, 1 a private person with a delivery point, and 2 a
			// private person without one.
			if(client instanceof ClientResident) {
				invoiceHeader.getInvoiceHeaderClient().setClientType(0);
			}else if(client instanceof ClientPrivatePerson){
				if(((ClientPrivatePerson)client).getDeliveryPoint() != null){
					invoiceHeader.getInvoiceHeaderClient().setClientType(1);
				}else{
					invoiceHeader.getInvoiceHeaderClient().setClientType(2);
				}					
			}
			
			invoiceHeader.getInvoiceHeaderClient().getClient().setName(client.getName());
			
			String eMail = null;
			
			// Send-by 1 takes the client's stored e-mail. A contact person who also has send-by 1
			// is appended, and two addresses are joined with ';' into one string that goes on the
			// header and on the contact person.
			if(invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getSendInvoiceBy() == 1) { //take the client's e-mail address
				Client cl = pdClient.getClientByID(invoiceHeader.getInvoiceHeaderClient().getClient().getID());
				eMail = cl.getEmail();
			}
						
			if(clientContactPerson != null && clientContactPerson.getSendInvoiceBy() == 1 && clientContactPerson.getEmail() != null){
				eMail = (eMail == null || eMail.isEmpty()) ? clientContactPerson.getEmail() : eMail + ";" + clientContactPerson.getEmail();
				
			}
			
			invoiceHeader.setEmailAddress(eMail);
			if(invoiceHeader.getContactPerson() != null){
				invoiceHeader.getContactPerson().setEMail(eMail);
			}							
				
		}else{ //contact person of the cost center or the customer
			
			// For non-client invoices a cost center contact wins. Otherwise the invoice contact is
			// loaded for the debtor when the customer sends invoices to the debtor (value 1), else
			// for the customer itself.
			if(invoiceHeader.getCostCenter() != null && invoiceHeader.getCostCenter().getContactPerson() != null){
				invoiceHeader.setContactPerson(invoiceHeader.getCostCenter().getContactPerson());
			}else{
				invoiceHeader.setContactPerson(pdContactPerson.getInvoiceContactPerson(customer.getSendInvoiceTo() == 1 ? customer.getDebtor().getID() : customer.getID()));
			}
		}	
		
		// Outside settlement the number is -999, and changePaymentTermsDescValues writes [INV-NO]
		// for any number that is not positive.
		if(!isSettlementActive()){	
			invoiceHeader.setInvoiceNumber(-999L);
		}
		
		if(cbi.getPayByCustomer() != null){
			invoiceHeader.setPayByCustomer(cbi.getPayByCustomer());
		}
		
		invoiceHeader.setSendInvoiceBy(cbi.getSendInvoiceBy());
				

	}

	/**
	 * Loads the customer currency and overwrites the rounding mode used by all later amount
	 * calculations on this instance.
	 */
	public void setRoundTotalAmntInvoice(Customer customer)
			throws ServerArchipelException {
		pdCurrency.load(customer.getCurrency());
		roundTotalAmntInvoice = customer.getCurrency().getRoundingMethod();
	}
    
    /**
     * Fills a product line from the customer's product list entry: code, description, billing
     * method, soil settings, product group, special size flag, tax group and processing business
     * unit. A type 11 line without a product list entry is left untouched. For other types a
     * missing entry is replaced by a blank one that loadAdditionalInfoForManualInvoice fills.
     */
    public void fillManualPSFMInvoiceLineInfo(InvoiceLineProduct invoiceLineProduct) throws ServerArchipelException {
        Customer customer = invoiceLineProduct.getInvoiceHeader().getCustomer();
        Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();    
        long plantLanguageID = plantLanguage.getID();
        ProductListPerCustomer plpc = invoiceLineProduct.getPLPC();
        if (invoiceLineProduct.getInvoiceLineType().getType() == 11 && plpc == null) {
            return;
        }
        if (plpc == null) {
            plpc = new ProductListPerCustomer();
        }
        // The entry is rebound to the line's product, customer, size and finishing method before
        // loading, so the loaded code and description match what the line actually bills.
        plpc.setProduct(invoiceLineProduct.getProduct());
        plpc.setCustomer(customer);
        plpc.setSizeDefinition(invoiceLineProduct.getSizeDefinition());
        plpc.setFinishingMethod(invoiceLineProduct.getFinishingMethod());
        pdProductListPerCustomer.loadAdditionalInfoForManualInvoice(plpc, plantLanguageID);
        invoiceLineProduct.setCode(plpc.getCustomCode());
        invoiceLineProduct.setDescription(plpc.getCustomDescription());
        invoiceLineProduct.setExtend(true);
        invoiceLineProduct.setSubjectToMinimum(invoiceLineProduct.getInvoiceLineType().isIncludeInMinimumCalc());
        // billing method
        if (invoiceLineProduct.getPLPC() == null && invoiceLineProduct.getInvoiceLineType().getType() == 1 &&
                invoiceLineProduct.getRelatedProduct() == 2) {
            // Billing method 9 is forced only for type 1 lines without their own product list
            // entry whose related product value is 2; all other lines take the entry's method.
            invoiceLineProduct.setBillingMethod(9);
        } else {
            invoiceLineProduct.setBillingMethod(plpc.getBillingMethod());
        }
        invoiceLineProduct.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
        invoiceLineProduct.setSoilCountMethod(plpc.getSoilCountMethod());
        // Soil and abused quantities start at zero on manual lines.
        invoiceLineProduct.setSoilQuantity(0L);
        invoiceLineProduct.setAbusedQuantity(0L);
        invoiceLineProduct.setProductGroup(plpc.getProduct().getProductGroup());
        // Only line types 1, 5 and 7 have a price type for special size pricing; other types keep
        // their flag.
        setSpecialSizeGroupPrice(invoiceLineProduct, plpc);
        fillRelatedTaxGroup(invoiceLineProduct, invoiceLineProduct.getProduct().getID());
        // set the business unit responsible for processing the item
        if (invoiceLineProduct.getInvoiceHeader().getInvoiceFrequency() != null && 
                invoiceLineProduct.getInvoiceHeader().getInvoiceFrequency().getID() == 200L) {
            // Only set for headers with frequency 200, as fillManualInvoiceHeaderInfo sets. A
            // stored product list entry (ID not -1) is looked up directly; otherwise the lookup
            // goes by customer and product.
            if (invoiceLineProduct.getPLPC() != null && invoiceLineProduct.getPLPC().getID() != -1L){
                invoiceLineProduct.setProcessingBusinessUnit(new BusinessUnit(pdCustomerActivities.getProcessBUForPLPC(plpc.getID())));
            } else {
                invoiceLineProduct.setProcessingBusinessUnit(new BusinessUnit(pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID())));
            }
        }
    }
    
    /**
     * Maps the line type to a price type: 1 to 2 (rent), 5 to 4 (sales), 7 to 3 (replacement),
     * matching getSSChargeSpecialSizeForPriceType. Other types leave the line unchanged.
     */
    private void setSpecialSizeGroupPrice(InvoiceLineProduct invoiceLineProduct, ProductListPerCustomer plpc) throws ServerArchipelException {
        switch (invoiceLineProduct.getInvoiceLineType().getType()) {
            case 1 :
                setSpecialSizeGroupPrice(invoiceLineProduct, plpc, invoiceLineProduct.getInvoiceHeader(), 2);
                break;
            case 5 :
                setSpecialSizeGroupPrice(invoiceLineProduct, plpc, invoiceLineProduct.getInvoiceHeader(), 4);
                break;
            case 7 : 
                setSpecialSizeGroupPrice(invoiceLineProduct, plpc, invoiceLineProduct.getInvoiceHeader(), 3);
                break;
        }
    }
    
    /**
     * Sets the special size flag from whether the line price counts as a special price for this
     * entry, price type and invoice date. When the checks in useSpecialCharge fail, the flag is
     * left as it was.
     */
    private void setSpecialSizeGroupPrice(InvoiceLineProduct invoiceLine, ProductListPerCustomer plpc,
            InvoiceHeader invoiceHeader, int priceType) throws ServerArchipelException {
        if (useSpecialCharge(invoiceHeader.getCustomer(), priceType)) {
            invoiceLine.setSpecialSizeGroupPrice(Main.getBean(PricesPDHelper.class).isSpecialPrice(plpc,
                    invoiceHeader.getInvoiceDate(), invoiceLine.getPrice(), priceType));
        }
    }
    
    /**
     * All three must hold: the module, the customer's surcharge pricing flag, and the plant option
     * for the price type. A failure reading the customer flag goes to the exception handler; if
     * the handler returns, the flag counts as false.
     */
    private boolean useSpecialCharge(Customer customer, int priceType) throws ServerArchipelException {
        boolean customerUsesSurchargePricing = false;
        try {
            customerUsesSurchargePricing = pdCustomer.getUseProdSizeSurchargePricing(customer.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return hasChargeSpecialSize && customerUsesSurchargePricing && getSSChargeSpecialSizeForPriceType(priceType);
    }
    
    /**
     * Unknown price types return false, so no special size pricing applies to them.
     */
    private boolean getSSChargeSpecialSizeForPriceType(int priceType) {
        switch(priceType) {
            case 2 :
                return PriceTypeBySSChargeSpecialSize.isForRentPrice(sizeSpecialChargeOptions);
            case 3 :
                return PriceTypeBySSChargeSpecialSize.isForReplacementPrice(sizeSpecialChargeOptions);
            case 4 :
                return PriceTypeBySSChargeSpecialSize.isForSalesPrice(sizeSpecialChargeOptions);
        }
        return false;
    }
    
    /**
     * Chooses the tax group of a line. A group is first found per line type, customer and taxable
     * country. It is then swapped for the group with the same code in the delivery customer's
     * country, and a code undefined there aborts the invoice with an exception.
     * idToFilterTaxGroups is the product, weighing category or special charge ID, or 0 or -1 when
     * none applies.
     */
    public void fillRelatedTaxGroup(InvoiceLine invoiceLine, long idToFilterTaxGroups) throws ServerArchipelException {
        Customer customer = invoiceLine.getInvoiceHeader().getCustomer();
        // With the VERTEXTAX module, only special charge lines get a group here (group type 5).
        // Other lines keep theirs and are handled by calculateTaxGroupForVertex.
        if (hasVertexTax) {
            if (invoiceLine.getInvoiceLineType().getType() == 16) {
                invoiceLine.setTaxGroup(getApplicableTaxGroup(5, idToFilterTaxGroups, taxableCountry.getID(), customer.getID(), 0, null));
            }
            return;
        }
        InvoiceLineType invoiceLineType = invoiceLine.getInvoiceLineType();
        // Cleared first, so every early return below leaves the line without a tax group.
        invoiceLine.setTaxGroup(null);
        if (!customer.isTaxable()) {// customer is not to be taxed
            return;
        }
        if (taxableCountry == null) {// no valid country exists for tax  
            return;
        }
        int taxType = invoiceLineType.getTaxType();
        // 0 indicates that the invoice line is not associated with any tax groups (OK for default tax definition)
        // but it is not acceptable for tax definition per USA states 
        if (isTaxDefinitionUS() && taxType == 0) {
            return;
        }
        TaxGroup taxGroup = null;
        // Group type 2 is used for product-like lines, with a tax type derived from the line
        // subtype; 3 for weighing lines, dated by the header end date; 5 for special charges; and
        // 4, keyed by line type ID, for the rest. Types 15 and 17 skip the first lookup and go
        // straight to the fallback below.
        int type = invoiceLineType.getType();
        switch (type) {
            case 2 :
            case 1 :
            case 11 :
            case 7 :
            case 8 :
            case 5 :
            case 26 :
            case 30 :
                int taxGroupType = 2;
                taxGroup = getApplicableTaxGroup(taxGroupType, 
                        idToFilterTaxGroups,
                        taxableCountry.getID(), customer.getID(), 
                        AbstractInvoiceGenerator_OldMechanism.getTaxTypeForCustomerSpecificTax(type, invoiceLine.getInvoiceLineSubType()), null);
                break;
            case 3 :
            case 4 :
                taxGroup = getApplicableTaxGroup(3,
                        idToFilterTaxGroups, taxableCountry.getID(), customer.getID(), 0,
                        invoiceLine.getInvoiceHeader().getEndDate());
                break;
            case 17 :
            case 15 :
                break;
            case 16 :
                taxGroup = getApplicableTaxGroup(5,
                        idToFilterTaxGroups, taxableCountry.getID(), customer.getID(), 0, null);
                break;
            default :
                // The default branch first asks for a customer-only group; onlyCustomerTax true
                // means no country fallback. It then tries the 'type*subtype' map, for example key
                // "20*3" for type 20 and subtype 3, and finally the general lookup.
                taxGroup = getApplicableTaxGroup(4, invoiceLineType.getID(), taxableCountry.getID(), customer.getID(), 0, null, true);
                if (taxGroup == null) {
                    HashMap<String, TaxGroup> taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(taxableCountry.getID());
                    if (taxGroupPerInvoiceLineSubtype != null && !taxGroupPerInvoiceLineSubtype.isEmpty()) {
                        String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
                        taxGroup = taxGroupPerInvoiceLineSubtype.get(key);
                    }
                    if (taxGroup == null) {
                        taxGroup = getApplicableTaxGroup(4, invoiceLineType.getID(), taxableCountry.getID(), customer.getID(), 0, null);
                    }
                }
        }
        // Fallback for any branch that found nothing: the 'type*subtype' map of the taxable
        // country, then the type 4 group linked to the line type's ID.
        if (taxGroup == null) {
            HashMap<String, TaxGroup> taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(taxableCountry.getID());
            if (taxGroupPerInvoiceLineSubtype != null && !taxGroupPerInvoiceLineSubtype.isEmpty()) {
                String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
                taxGroup = taxGroupPerInvoiceLineSubtype.get(key);
            }
            if (taxGroup == null) {
                taxGroup = pdTaxGroup.getRelatedTaxGroup(4, invoiceLineType.getID(), taxableCountry.getID());
            }
        }
        if (taxGroup == null) {// no tax group defined
            return;
        }
        // getTaxGroupForCode returns a new group carrying only the code when the customer's
        // country has no group with that code. The ID check below decides whether such a group
        // stops invoice creation.
        TaxGroup taxGroupForDelToCust = getTaxGroupForCode(taxGroup.getCode(), customer.getCountry().getID());
        if (taxGroupForDelToCust.getID() <= 0) {
            throw new ServerArchipelException("\nInvoice cannot be created.", "Tax group " 
                    + taxGroup.getCode() + " is not defined for the country of the del to customer " + customer.getNumber());
        }
        // Under US definitions, a group not allowed for the customer's state and line type leaves
        // the line without a tax group, without raising an error.
        if (isTaxDefinitionUS() && customer.getStates() != null 
                && !pdTaxGroup.existsTaxGroupForStateAndInvLineType(customer.getStates().getID(), invoiceLineType.getID(), taxGroupForDelToCust.getID())) {
            return;
        }    
        invoiceLine.setTaxGroup(taxGroupForDelToCust);    
    }
    
    /**
     * Fills a weighing line from its weighing category, loaded in plant and customer language,
     * sets the tax group filtered by the category, and takes the processing business unit per
     * customer and category. The customer language must be set.
     */
    public void fillManualWEIGHTInvoiceLineInfo(InvoiceLineProduct invoiceLineProduct) throws ServerArchipelException {
        Customer customer = invoiceLineProduct.getInvoiceHeader().getCustomer();
        Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
        long plantLanguageID = plantLanguage.getID();
        long customerLanguageID = customer.getLanguage().getID();
        WeighingCategory weighingCategory = invoiceLineProduct.getWeighingCategory();
        pdWeighingCategory.loadAdditionalInfoForManualInvoice(weighingCategory, plantLanguageID, customerLanguageID);
        invoiceLineProduct.setCode(weighingCategory.getCode());
        invoiceLineProduct.setDescription(weighingCategory.getStrDescription());
        invoiceLineProduct.setExtend(true);
        invoiceLineProduct.setSubjectToMinimum(invoiceLineProduct.getInvoiceLineType().isIncludeInMinimumCalc());
        fillRelatedTaxGroup(invoiceLineProduct, weighingCategory.getID());
        invoiceLineProduct.setProcessingBusinessUnit(new BusinessUnit(pdCustomerActivities.getProcessBUForWeighingCategory(customer.getID(), weighingCategory.getID())));
    }
    
    /**
     * Minimum amount lines are not themselves subject to the minimum, have no turnover group,
     * count as generated, and get their tax group with filter ID 0.
     */
    public void fillManualMinimumInvoiceAmountInvoiceLineInfo(InvoiceLine invoiceLine, 
            BusinessUnit invoiceProcessingBU) throws ServerArchipelException {
        invoiceLine.setInvoiceLineType(getInvoiceLineTypeMIN());
        invoiceLine.setSubjectToMinimum(false);
        invoiceLine.setTurnoverGroup(null);
        invoiceLine.setGenerated(true);
        fillRelatedTaxGroup(invoiceLine, 0);
        invoiceLine.setProcessingBusinessUnit(invoiceProcessingBU);
    }
    
    /**
     * Miscellaneous lines get a single space as code and description; addManualInvoiceLineVarious
     * also turns blank codes into a single space.
     */
    public void fillManualMiscellaneousInvoiceLineInfo(InvoiceLineVarious invoiceLineVarious, 
            BusinessUnit invoiceProcessingBU) throws ServerArchipelException {
        invoiceLineVarious.setCode(" ");
        invoiceLineVarious.setDescription(" ");
        invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.getInvoiceLineType().isIncludeInMinimumCalc());
        fillRelatedTaxGroup(invoiceLineVarious, 0);
        invoiceLineVarious.setProcessingBusinessUnit(invoiceProcessingBU);
    }
    
    /**
     * Returns the special charges that apply to a line: the customer's charges valid at the
     * invoice date, narrowed to the cost center when it uses specific charges, intersected with
     * the charges of the product and finishing method, the weighing category or the line type, and
     * finally filtered by product group. Returns null when either side is empty.
     */
    public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException {
        if (invoiceLine == null || invoiceLine.getInvoiceHeader() == null) {
            return null;
        }
        Customer customer = invoiceLine.getInvoiceHeader().getCustomer();
        Date invoiceDate = invoiceLine.getInvoiceHeader().getInvoiceDate();
        // A header without a loaded customer is loaded; the customer itself is loaded only when
        // its special charge list for this date is null or empty.
        if (customer == null) {
            pdInvoiceHeader.load(invoiceLine.getInvoiceHeader());
            if (invoiceLine.getInvoiceHeader().getCustomer() != null && 
                    (invoiceLine.getInvoiceHeader().getCustomer().getAllSpecialChargesForManualIH(invoiceDate) == null
                    || invoiceLine.getInvoiceHeader().getCustomer().getAllSpecialChargesForManualIH(invoiceDate).isEmpty())) {
                pdCustomer.load(invoiceLine.getInvoiceHeader().getCustomer());
            }
            customer = invoiceLine.getInvoiceHeader().getCustomer();
        }
        List<SpecialCharge> customerSpecialCharges = customer.getAllSpecialChargesForManualIH(invoiceDate);
        // Customer charges not linked to the header's cost center are removed through the
        // iterator, before the empty check below.
        if (customerSpecialCharges != null && invoiceLine.getInvoiceHeader().getCostCenter() != null && 
                invoiceLine.getInvoiceHeader().getCostCenter().isSpecificSpecialCharge()) {
            Iterator<SpecialCharge> it = customerSpecialCharges.iterator();
            while (it.hasNext()) {
                SpecialCharge customerSpecialCharge = it.next();
                if (!pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(invoiceLine.getInvoiceHeader().getCostCenter().getID(), customerSpecialCharge.getID())) {
                    it.remove();
                }
            }
        }
        if (customerSpecialCharges == null || customerSpecialCharges.isEmpty()) {
            return null;
        }
        int type = invoiceLine.getInvoiceLineType().getType();
        List productSpecialCharges = null;
        if (invoiceLine instanceof InvoiceLineProduct) {
            InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
            // Types 1, 2 and 5 take the charges of product and finishing method, or an empty list
            // when either is missing. Types 3 and 4 take the charges of the weighing category;
            // other types have no product side.
            if (type == 1 || type == 2 || type == 5) {
                if (invoiceLineProduct.getProduct() != null && invoiceLineProduct.getFinishingMethod() != null) {
                    productSpecialCharges = pdProductFinishingMethod.loadRelatedSpecialCharges(invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getFinishingMethod().getID(), 0);
                } else {
                    productSpecialCharges = new ArrayList<SpecialCharge>();
                }
            }
            if (type == 4 || type == 3) {
                productSpecialCharges = pdSpecialCharge.loadRelatedChildren("select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " + 
                        " from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?", invoiceLineProduct.getWeighingCategory().getID(), "obvatia.bl.billing.SpecialCharge");
            }
        }
        if (invoiceLine instanceof InvoiceLineVarious) {
        }
        // Line types flagged to define special charges add their own charges to the product ones
        // through PersistentObject.union.
        if (invoiceLine.getInvoiceLineType().isDefineSpecialCharge()) {
            ArrayList invoiceLineTypeSpecialCharges = pdInvoiceLineType.getInvLineTypeSpecialCharges((int) invoiceLine.getInvoiceLineType().getID());
            productSpecialCharges = PersistentObject.union(productSpecialCharges, invoiceLineTypeSpecialCharges);
        }
        if (productSpecialCharges == null || productSpecialCharges.isEmpty()) {
            return null;
        }
        // retainAll relies on SpecialCharge equality. Example: customer charges A, B and C with
        // product charges B, C and D leave B and C.
        customerSpecialCharges.retainAll(productSpecialCharges);
        
        InvoiceLineUtilityBean invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
        customerSpecialCharges = invoiceLineUtilityBean.getSpecialChargesBasedOnProductGroup(invoiceLine, customerSpecialCharges, isSettlementActive());
        
        return customerSpecialCharges;
    }

    /**
     * Delegates without price lists and currencies, with client-level pricing off.
     */
    public void updateSpecialChargesForInvoiceLine(InvoiceLine invoiceLine, boolean alsoCreate, boolean updateTaxLines) throws ServerArchipelException {
        updatePercentageSpecialChargeLines(invoiceLine, alsoCreate, updateTaxLines, null, null, false);
    }

    public void updateSpecialChargesForInvoiceLine(InvoiceLine invoiceLine, boolean alsoCreate, boolean updateTaxLines,
            List<PriceListPerCustomer> specialChargePriceLists, boolean priceSetAtClientLevel) throws ServerArchipelException {
        updatePercentageSpecialChargeLines(invoiceLine, alsoCreate, updateTaxLines, specialChargePriceLists, null, priceSetAtClientLevel);
    }
    
    /**
     * Matches by code, not by identity or ID. A null or empty customer list or a null charge gives
     * false.
     */
    public boolean isSpecialChargeDefinedPerCustomer(Customer cust, SpecialCharge spCharge){
        if(cust.getAllSpecialCharges()==null || cust.getAllSpecialCharges().isEmpty() || spCharge ==null){
            return false;
        }
        Iterator it = cust.getAllSpecialCharges().iterator();
        while(it.hasNext()){
            SpecialCharge custSpCh = (SpecialCharge)it.next();
            if(custSpCh.getCode().equals(spCharge.getCode())){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same code match, but it returns the customer's own entry cast to CustomerSpecialCharge.
     * Callers need its ID for the cost center checks and its code for skipping. Returns null under
     * the same conditions as isSpecialChargeDefinedPerCustomer.
     */
    public CustomerSpecialCharge getCustomerSpecificSpecialCharge(Customer cust, SpecialCharge spCharge){
        if(cust.getAllSpecialCharges()==null || cust.getAllSpecialCharges().isEmpty() || spCharge ==null){
            return null;
        }
        Iterator it = cust.getAllSpecialCharges().iterator();
        while(it.hasNext()){
            CustomerSpecialCharge custSpCh = (CustomerSpecialCharge)it.next();
            if(custSpCh.getCode().equals(spCharge.getCode())){
                return custSpCh;
            }
        }
        return null;
    }

	
	/**
	 * This method creates/updates all special charges that have a percentage indication and depends on the invoice amount
	 */
	public void updatePercentageSpecialChargeLines(InvoiceLine invoiceLine, boolean alsoCreate, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists, List<Currency> currencies, boolean priceSetAtClientLevel) throws ServerArchipelException{
		
		// Nothing happens when the plant has no special charge line type or the line carries no
		// special charges.
		if(!isSpecialChargeInvoiceLineTypeDefinedForPlant() || (invoiceLine.getAllSpecialCharges()==null || invoiceLine.getAllSpecialCharges().isEmpty())) {
			return;
		}
		
		// For each charge on the line, an existing special charge line with that code on the
		// header is recalculated through the data layer. Otherwise, when alsoCreate is set, one is
		// built and stored if its amount is not zero. Per-line taxes of consolidated invoices and
		// the tax group lines are then refreshed.
		InvoiceHeader               	   invoiceHeader 		 = invoiceLine.getInvoiceHeader();

		// Get the special charge to apply to the special charge invoice lines for the customer of the invoice
		CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine =  getCustomerSpecificSpecialCharge(invoiceHeader.getCustomer(), spChargeAppliedToSpChargeInvLine);

		// Check if the special charge that must be applied to a special charge line must be updated - assuming that the cost center uses specific special charges, of course
		boolean updateSpChargePerSpChargeLine = custSpChargeAppliedToSpChargeInvLine != null;

		// The special charge applied to a special charge was found and the cost center uses a specific special charge (if not cost center was given, that's ok)
		if(invoiceHeader.getCostCenter()!=null && invoiceHeader.getCostCenter().isSpecificSpecialCharge() && updateSpChargePerSpChargeLine) {
			// The applied charge is only treated specially when the customer has it and, for a
			// cost center with specific charges, the cost center has it too.
			updateSpChargePerSpChargeLine = pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(invoiceHeader.getCostCenter().getID(), custSpChargeAppliedToSpChargeInvLine.getID());
		}
		
		Double invoiceLineAmount = invoiceLine.getAmount();
		
		// Iterate over the special charges
		for(SpecialCharge specialCharge : invoiceLine.getAllSpecialCharges()){
			
			// The special charge used to define a special charge invoice line is not processed here
			if(updateSpChargePerSpChargeLine && specialCharge.getCode().equals(custSpChargeAppliedToSpChargeInvLine.getCode())) {
				// The applied charge is computed over the other special charge lines by
				// updateSpChargeAppliedToSpecialChargeInvLine, not here.
				continue;
			}
			if(invoiceLineAmount==null) {
				continue; // It is important to keep this condition after the condition that takes care of the special charge applied to special charge invoice lines
			}
			GenericSpecialChargePrice 	   	   currentPrice = null;
			// check if there already exists an invoice line for that special charge 
			InvoiceLineVarious             invoiceLineSpecialCharge = pdInvoiceLine.getSpecialChargeInvoiceLine(specialCharge.getCode(), invoiceHeader.getID());
			if(invoiceLineSpecialCharge!=null){
				invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
				currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, specialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
				// -1 tells the data layer update that the source line has no processing business
				// unit.
				long processBU = invoiceLine.getProcessingBusinessUnit() == null ? -1 : invoiceLine.getProcessingBusinessUnit().getID();
				pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine(invoiceLineSpecialCharge, specialCharge, roundTotalAmntInvoice, currentPrice, processBU, false);
				// Existing lines refresh their currency records rather than create them; a null
				// currency list does nothing.
				createOrUpdateForCurrencies(currencies, invoiceHeader, invoiceLineSpecialCharge,false);

				if(currencies!=null) {
					invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
				}
			}else if(alsoCreate){
				invoiceLineSpecialCharge = new InvoiceLineVarious();
				currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, specialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
				// A new line's amount is derived from the source line amount and the charge
				// percentage or fixed price by fillManualSpecialChargeInvoiceLineInfo; its number
				// comes from the special charge window.
				fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpecialCharge, specialCharge, invoiceHeader, invoiceLineAmount, currentPrice,priceSetAtClientLevel);

				// If the special charge is applied to a special charge invoice line, update the invoice line special charges with it
				if(updateSpChargePerSpChargeLine){
					// The applied charge is attached to the new line, so the new line counts
					// toward the base of the applied charge.
					invoiceLineSpecialCharge.setAllSpecialCharges(new ArrayList<>());
					invoiceLineSpecialCharge.getAllSpecialCharges().add(custSpChargeAppliedToSpChargeInvLine);
				}
				//		dont create special charge invoiceLine record with 0 value
				if(invoiceLineSpecialCharge.getAmount() != 0) {
					// PO lookup and creation only for lines whose amount is not zero.
					if(hasContractPO){
						this.getPurchaseOrder(invoiceLineSpecialCharge);
					}
					pdInvoiceLine.createInfo(invoiceLineSpecialCharge);
					createOrUpdateForCurrencies(currencies, invoiceHeader, invoiceLineSpecialCharge,true);
				}
			}

	        // With the INVOICELINETAX module on a consolidated invoice, the per-line tax records
	        // of this special charge line are rebuilt.
	        if(hasInvoiceLineTax && invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()){
				// Update the invoice line tax for consolidated invoices
				createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLineSpecialCharge);
			}

			// Update the tax group lines for the special charge invoice line
			if(updateTaxLines && invoiceLineSpecialCharge!=null && invoiceLineSpecialCharge.getAmount()!=0) {
					// Tax group lines are only updated for a non-zero special charge line.
					updateTaxGroupLines(invoiceLineSpecialCharge);
				}
		}
		
	}

	/**
	 * Expects a list with exactly three slots, where the index is the invoice currency type: 0
	 * header currency, 1 customer invoice currency, 2 plant currency. Null slots are skipped and a
	 * null list does nothing.
	 */
	private void createOrUpdateForCurrencies(List<Currency> currencies, InvoiceHeader invoiceHeader, InvoiceLineVarious invoiceLineSpecialCharge,boolean create) throws ServerArchipelException {
		if(currencies!=null) {
			for (int i =0; i <= 2; i++) {
				Currency currency = currencies.get(i);
				if(currency != null) {
					boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());

					createOrUpdateInvoiceLineVariousCurrency(invoiceLineSpecialCharge, create, currency, i, sameCurrency);
				}
			}
		}
	}

	/**
	 * Returns the customer's getAllFANotDepOnInvAmtSpecialCharges list, narrowed to the charges
	 * linked to the header's cost center when that cost center uses specific charges. Returns an
	 * empty list when the plant has no special charge line type.
	 */
	public ArrayList getAllFANotDepOnInvAmtSpecialCharges(InvoiceHeader invoiceHeader) throws ServerArchipelException{
		
		ArrayList specialCharges = new ArrayList();
		
		if(!isSpecialChargeInvoiceLineTypeDefinedForPlant()) {
			return specialCharges;
		}
		
		specialCharges = invoiceHeader.getCustomer().getAllFANotDepOnInvAmtSpecialCharges();
		
		// Special processing for the special charge that defines a special charge invoice line - the company might define special charges per cost center
	    // We take then only the special charges that are defined for the client and the cost center of the invoice
	    if(invoiceHeader.getCostCenter()!=null && invoiceHeader.getCostCenter().isSpecificSpecialCharge()) {
	    	CustomerSpecialCharge customerSpecialCharge = null;
	    	for(Iterator it = specialCharges.iterator(); it.hasNext();) { // Completely remove customer special charges that are not linked to the cost center
	    		customerSpecialCharge = (CustomerSpecialCharge)it.next();
	    		if(!pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(invoiceHeader.getCostCenter().getID(), customerSpecialCharge.getID())) {
	    			it.remove();
	    			continue;
	    		}
	    	}
	    }
		
		return specialCharges;
		
	}



	/**
	 * get all special charges for FA dependent and independent in added in invoice header
	 */
	public ArrayList getAllFASpecialChargeNoManualSpecCharge(InvoiceHeader invoiceHeader, boolean removeManualSpecialCharges) {
		
		// The customer's list is cast to ArrayList. With removeManualSpecialCharges set, charges
		// that already appear on the header as a line of type ID 16 with the same code
		// (case-insensitive) are removed, so they are not generated a second time.
		ArrayList specialCharges = (ArrayList)invoiceHeader.getCustomer().getAllSpecialCharges();

		//get manual special charges from invoice header
		//if exist remove from specialCharges list
		if(specialCharges != null && removeManualSpecialCharges) {
			for(Iterator itSpecCharge = specialCharges.iterator(); itSpecCharge.hasNext();) {
				CustomerSpecialCharge customerSpecialCharge = (CustomerSpecialCharge)itSpecCharge.next();
				for(Iterator itInvoiceLine = invoiceHeader.getInvoiceLines().iterator(); itInvoiceLine.hasNext();) {
					InvoiceLine invoiceLine = (InvoiceLine)itInvoiceLine.next();
					if(invoiceLine.getInvoiceLineType().getID() == 16L && invoiceLine.getCode().equalsIgnoreCase(customerSpecialCharge.getCode())) {
						itSpecCharge.remove();
						break;
					}
				}
			}
		}
		return specialCharges;
	}
	
	/**
	 * This method creates the fixed amount special charge invoice lines that do not depend on the invoice amount,
	 * leaving out the special charges for every delivery note
	 * - updateTaxLines => if true it updates the tax group lines
	 */
	public void updateFixedAmountSpecialChargeLines(InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists, boolean removeManualSpecialCharges) throws ServerArchipelException{		
		
		// Passing alsoEveryDeliveryNote false skips frequency 6 charges.
		this.updateFixedAmountSpecialChargeLines(invoiceHeader, alsoCreate, updateTaxLines,specialChargePriceLists,false,removeManualSpecialCharges);

	}
	
	
	/**
	 * This method creates the fixed amount special charge invoice lines that do not depend on the invoice amount
	 * - updateTaxLines => if false it will not update the special charge invoice lines tax group lines
	 * alsoEveryDeliveryNote = false => the special charges for every delivery note are skipped
	 */
	public void updateFixedAmountSpecialChargeLines(InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists, boolean alsoEveryDeliveryNote, boolean removeManualSpecialCharges) throws ServerArchipelException{

		// Walks the customer's charges, minus any already present as manual lines.
		ArrayList                      specialCharges				 = getAllFASpecialChargeNoManualSpecCharge(invoiceHeader, removeManualSpecialCharges);
		if(specialCharges==null || specialCharges.isEmpty()) return;

		// Get the special charge to apply to the special charge invoice lines for the customer of the invoice
		CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine =  getCustomerSpecificSpecialCharge(invoiceHeader.getCustomer(), spChargeAppliedToSpChargeInvLine);

		// Check if the special charge that must be applied to a special charge line must be updated - assuming that the cost center uses specific special charges, of course
		boolean updateSpChargePerSpChargeLine = custSpChargeAppliedToSpChargeInvLine != null;

		// The special charge applied to a special charge was found and the cost center uses a specific special charge (if not cost center was given, that's ok)
		if(invoiceHeader.getCostCenter()!=null && invoiceHeader.getCostCenter().isSpecificSpecialCharge() && updateSpChargePerSpChargeLine) {
			// Same applied-charge check as in updatePercentageSpecialChargeLines: the cost center
			// must carry the customer's applied charge.
			updateSpChargePerSpChargeLine = pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(invoiceHeader.getCostCenter().getID(), custSpChargeAppliedToSpChargeInvLine.getID());
		}

		InvoiceLineVarious               invoiceLineSpecialChargeFA = null;
		GenericSpecialChargePrice 	   	 currentPrice = null;
		
		for(Iterator it = specialCharges.iterator(); it.hasNext();){
			SpecialCharge specialCharge = (SpecialCharge)it.next();

			// If the special charge is the same as the one used to define the special charge invoice lines, skip it (it must be handled in the special charge invoice line)
			if(updateSpChargePerSpChargeLine && specialCharge.getCode().equals(custSpChargeAppliedToSpChargeInvLine.getCode())) {
				continue;
			}

			// Only charges independent of the invoice amount are created here. Frequency 9 is
			// skipped, and frequency 6 is skipped unless alsoEveryDeliveryNote is set. With
			// alsoCreate false the rest of the loop body is skipped entirely.
			if(specialCharge.dependsOnInvoiceAmount() 
					|| specialCharge.getFrequency() == 9
					|| (!alsoEveryDeliveryNote && specialCharge.getFrequency() == 6)) continue;
			
			//	If lines must not be created, skip the special charge
			if(!alsoCreate) continue;

			invoiceLineSpecialChargeFA = new InvoiceLineVarious();
										
			currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, specialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
			// The amount is passed as null. A fixed charge takes its price-list or active amount;
			// a percentage charge ends with amount 0 and is therefore not stored.
			fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpecialChargeFA, specialCharge, invoiceHeader, null, currentPrice,false);

			// If the special charge is applied to a special charge invoice line, update the invoice line special charges with it
			if(updateSpChargePerSpChargeLine){
				// The applied charge is attached so that it is computed over this line as well.
				invoiceLineSpecialChargeFA.setAllSpecialCharges(new ArrayList());
				invoiceLineSpecialChargeFA.getAllSpecialCharges().add(custSpChargeAppliedToSpChargeInvLine);
			}
			//		dont create special charge invoiceLine record with 0 value
			if(invoiceLineSpecialChargeFA.getAmount() != 0) {
				// Only non-zero lines get a PO and are stored.
				if(hasContractPO){
					this.getPurchaseOrder(invoiceLineSpecialChargeFA);
				}
				
				pdInvoiceLine.createInfo(invoiceLineSpecialChargeFA);
			}
			
			// Consolidated invoices rebuild the per-line tax records of the new line when the
			// INVOICELINETAX module is on.
			if(hasInvoiceLineTax && invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()){
				// Update the invoice line tax for consolidated invoices
				createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLineSpecialChargeFA);
			}

			
			// Update the tax group lines for the special charge invoice line
			if(updateTaxLines) {
				updateTaxGroupLines(invoiceLineSpecialChargeFA);
			}

			
		}
	}

	
	/**
	 * This method creates/updates the invoice lines for the special charge used to define a special charge invoice line
	 */
	public void updateSpChargeAppliedToSpecialChargeInvLine(InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists, boolean isPartlyCredited) throws ServerArchipelException{
		
		// -1 means no processing business unit for the amount update.
		updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader, alsoCreate, updateTaxLines,specialChargePriceLists,-1,isPartlyCredited);
		
	}

	/**
	 * This method creates/updates the invoice lines for the special charge used to define a special charge invoice line
	 */
	public void updateSpChargeAppliedToSpecialChargeInvLine(InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists, long processBUid, boolean isPartlyCredited) throws ServerArchipelException{

		// If no special charge invoice line type is defined for the plant or there is no special charge to which apply the special charges, don't do anything 
		if(!this.isSpecialChargeInvoiceLineTypeDefinedForPlant() || spChargeAppliedToSpChargeInvLine==null) {
			// Without a special charge line type or an applied charge from
			// refreshDBInfoForManualIH there is nothing to compute.
			return;
		}		

		// Get the special charge to apply to the special charge invoice lines for the customer of the invoice
		CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine =  getCustomerSpecificSpecialCharge(invoiceHeader.getCustomer(), spChargeAppliedToSpChargeInvLine);
		
		// Special processing for the special charge that defines a special charge invoice line - the company might define special charges per cost center
	    // We take then only the special charges that are defined for the client and the cost center of the invoice
	    if(invoiceHeader.getCostCenter()!=null && invoiceHeader.getCostCenter().isSpecificSpecialCharge() && custSpChargeAppliedToSpChargeInvLine!=null) {
			// A cost center with specific charges must carry the customer's applied charge;
			// otherwise the applied charge is dropped for this header.
			if(!pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(invoiceHeader.getCostCenter().getID(), custSpChargeAppliedToSpChargeInvLine.getID())) {
				custSpChargeAppliedToSpChargeInvLine =  null;
			}
	    }
		
		// If the customer does not have any special charge to apply to special charges, don't do anything
		if(custSpChargeAppliedToSpChargeInvLine==null) {
			return;
		}
		
		// Check if we already have invoice lines for this special charge
		InvoiceLineVarious invoiceLineSpChargeAppliedSpecialCharge = pdInvoiceLine.getSpecialChargeInvoiceLine(custSpChargeAppliedToSpChargeInvLine.getCode(), invoiceHeader.getID());
		// An existing line is reattached to the header. A missing one is, with alsoCreate, filled
		// with the over amount reported for its code, given a PO and stored. In both cases the
		// amount update below recalculates it.
		if(invoiceLineSpChargeAppliedSpecialCharge!=null){
			invoiceLineSpChargeAppliedSpecialCharge.setInvoiceHeader(invoiceHeader);
		}else if(alsoCreate){
			invoiceLineSpChargeAppliedSpecialCharge = new InvoiceLineVarious();
			invoiceLineSpChargeAppliedSpecialCharge.setCostCenter(invoiceHeader.getCostCenter());
			GenericSpecialChargePrice currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, custSpChargeAppliedToSpChargeInvLine, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
			double overAmount = pdInvoiceLine.getOverAmountForInvAmtDependentSpecialCharge(invoiceHeader.getID(), invoiceLineSpChargeAppliedSpecialCharge.getCode());
			fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpChargeAppliedSpecialCharge, custSpChargeAppliedToSpChargeInvLine, invoiceHeader, overAmount,currentPrice,false);
			
			if(hasContractPO){
				this.getPurchaseOrder(invoiceLineSpChargeAppliedSpecialCharge);
			}
			
			pdInvoiceLine.createInfo(invoiceLineSpChargeAppliedSpecialCharge);
		}
		
		// Update the special charge invoice line with the invoice line amount
		GenericSpecialChargePrice currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, custSpChargeAppliedToSpChargeInvLine, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
		// The data layer recalculates the applied charge line with the current rounding mode,
		// price and processing business unit; isPartlyCredited is passed through.
		pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine(invoiceLineSpChargeAppliedSpecialCharge, custSpChargeAppliedToSpChargeInvLine, roundTotalAmntInvoice, currentPrice, processBUid,isPartlyCredited);

		// Create or update the cost center records for the special charge invoice line
		if(invoiceLineSpChargeAppliedSpecialCharge!=null && invoiceLineSpChargeAppliedSpecialCharge.getAmount()!=0) {
			// Cost center records are only rebuilt for a non-zero line that has a cost center.
			if(invoiceLineSpChargeAppliedSpecialCharge.getCostCenter()!=null)
				this.createCostCenterRecords(invoiceLineSpChargeAppliedSpecialCharge);

			// Per-line taxes are refreshed for consolidated invoices when the INVOICELINETAX
			// module is on.
			if(hasInvoiceLineTax && invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
				// Update the invoice line tax for consolidated invoices
				createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLineSpChargeAppliedSpecialCharge);
			}


			// Update the tax group lines for the special charge invoice line
			if(updateTaxLines){
				updateTaxGroupLines(invoiceLineSpChargeAppliedSpecialCharge);
			}
		}
		
	}
	
	
	/**
     * This method will update the special charge invoice lines that depend on the invoice amount
     * 
     * Invoice line existence criteria (a min or max amount of -999 means that it is not defined):
     * -If the min amount is defined => Invoice line needed only in case the amount > min amount
     * -If the max amount is defined => Invoice line needed only in case the amount < max amount
     * A missing line that is needed is created (if alsoCreate), an existing line that is not needed is removed.
	 */
	public void updateSpecialChargeInvoiceLineInvAmtDependent(InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists) throws ServerArchipelException{

		// Charges that depend on the invoice amount come from the customer's
		// getAllFADepOnInvAmtSpecialCharges list.
		ArrayList                      allSpecialCharges		  = invoiceHeader.getCustomer().getAllFADepOnInvAmtSpecialCharges();
		// Nothing happens without a special charge line type or without such charges.
		if(!isSpecialChargeInvoiceLineTypeDefinedForPlant() || allSpecialCharges==null || allSpecialCharges.isEmpty()) return;
		
		// Sort the special charges relative to the special charge applied to special charge invoice lines
		Collections.sort(allSpecialCharges, new AbstractInvoiceGenerator_OldMechanism.MySpecialChargeComparator(spChargeAppliedToSpChargeInvLine));
		
		InvoiceLineVarious               invoiceLineSpChargeInvAmtDependent = null;

		SpecialCharge specialCharge = null;
		double overAmount = 0.0;
		
		boolean spChargeInvLineShouldExist;
		GenericSpecialChargePrice currentPrice = null;
		
		for(Iterator it = allSpecialCharges.iterator(); it.hasNext();){
			specialCharge                    = (SpecialCharge)it.next();
			// The over amount is read from the stored lines for each charge code and drives both
			// the limit checks and the amount of a new line.
			overAmount                       = pdInvoiceLine.getOverAmountForInvAmtDependentSpecialCharge(invoiceHeader.getID(), specialCharge.getCode());
			spChargeInvLineShouldExist       = true;
							
			// Amount not above the min invoice amount: no special charge invoice line
			if(specialCharge.getMinInvoiceAmount()!=-999.0 && overAmount<=specialCharge.getMinInvoiceAmount()){
				// Example: with min 100 and max 500, an over amount of 100 gives no line (not
				// above min), 250 gives a line, and 500 gives no line (not below max). A limit of
				// -999 is ignored.
				spChargeInvLineShouldExist = false;
			}

			// Amount not below the max invoice amount: no special charge invoice line
			if(specialCharge.getMaxInvoiceAmount()!=-999.0 && specialCharge.getMaxInvoiceAmount()<=overAmount){
				// A line that should not exist is removed further down.
				spChargeInvLineShouldExist = false;
			}
			
			invoiceLineSpChargeInvAmtDependent = pdInvoiceLine.getSpecialChargeInvoiceLine(specialCharge.getCode(), invoiceHeader.getID());

			//If alsoCreate = false,  don't create the special charges invoice lines, nor update
			if(spChargeInvLineShouldExist && alsoCreate && invoiceLineSpChargeInvAmtDependent==null) {
				// Only missing lines are created; an existing line that should still exist is left
				// as stored.
				invoiceLineSpChargeInvAmtDependent = new InvoiceLineVarious();
				currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, specialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
				fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpChargeInvAmtDependent, specialCharge, invoiceHeader, overAmount,currentPrice,false);
				invoiceLineSpChargeInvAmtDependent.setSpecialCharge(null);
				
				if(hasContractPO){
					this.getPurchaseOrder(invoiceLineSpChargeInvAmtDependent);
				}
				// The ID from createInfo is kept on the line, so tax group lines can refer to it.
				invoiceLineSpChargeInvAmtDependent.setID(pdInvoiceLine.createInfo(invoiceLineSpChargeInvAmtDependent));

                // Update the tax group lines for the special charge invoice line
				if(updateTaxLines && invoiceLineSpChargeInvAmtDependent!=null) {
					// Tax group lines are only updated for lines created in this pass.
					updateTaxGroupLines(invoiceLineSpChargeInvAmtDependent);
				}

			}
			
			if(!spChargeInvLineShouldExist && invoiceLineSpChargeInvAmtDependent!=null) {
				// The line must no longer exist: remove it and update the tax group lines of its old cost center
					CostCenter oldCostCenter = pdInvoiceLine.getCostCenter(invoiceLineSpChargeInvAmtDependent.getID());
					// The cost center was read before removal because the record is gone
					// afterwards. The tax group lines are then recomputed for that cost center,
					// with alsoCreate true and alsoUpdate only for headers not converted from
					// legacy.
					pdInvoiceLine.remove(invoiceLineSpChargeInvAmtDependent.getID());
					if (updateTaxLines && invoiceLineSpChargeInvAmtDependent.getTaxGroup()!=null && oldCostCenter!=null) {	
						invoiceLineSpChargeInvAmtDependent.setCostCenter(oldCostCenter);
						invoiceLineSpChargeInvAmtDependent.setInvoiceHeader(invoiceHeader);
						createOrUpdateTaxGroupLines(invoiceLineSpChargeInvAmtDependent, true, !invoiceHeader.isConvertedFromLegacy(), oldCostCenter, null);
					}
			}

			// Per-line taxes are refreshed for consolidated invoices when the INVOICELINETAX
			// module is on.
			if(hasInvoiceLineTax && invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()){
				// Update the invoice line tax for consolidated invoices
				createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLineSpChargeInvAmtDependent);
			}
		}
	}
	
	/**
	 * Overload without a price-list price and without client-level pricing.
	 */
	public void fillManualSpecialChargeInvoiceLineInfo(InvoiceLineVarious invoiceLineSpecialCharge, SpecialCharge specialCharge, InvoiceHeader invoiceHeader, Double amountFromInvoiceLine) throws ServerArchipelException{
		fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpecialCharge, specialCharge, invoiceHeader, amountFromInvoiceLine, null, false);		
	}
	
	/**
	 * Fills a generated special charge line, then numbers it in the special charge window, sets
	 * its tax group filtered by the charge ID, and uses the invoice business unit for processing.
	 */
	public void fillManualSpecialChargeInvoiceLineInfo(InvoiceLineVarious invoiceLineSpecialCharge, SpecialCharge specialCharge, InvoiceHeader invoiceHeader, Double amountFromInvoiceLine, GenericSpecialChargePrice genericSpecialChargePrice, boolean priceSetAtClientLevel) throws ServerArchipelException{
		invoiceLineSpecialCharge.setGenerated(true);		
		fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpecialCharge, specialCharge, invoiceHeader, amountFromInvoiceLine, null, null, genericSpecialChargePrice, priceSetAtClientLevel);		
		int invoiceLineNumber = getNextLineNumber(invoiceHeader.getID(), 16);		
		invoiceLineSpecialCharge.setLineNumber(invoiceLineNumber);		
		fillRelatedTaxGroup(invoiceLineSpecialCharge, specialCharge.getID());		
		invoiceLineSpecialCharge.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());		
	}
	
	/**
	 * Core fill. The description is taken in the customer language, else the plant language, else
	 * null. Percentage charges get amount = line amount × percentage / 100, clamped to min and
	 * max, and an adjustment amount computed the same way. Fixed charges take the price-list or
	 * active amount unless priceSetAtClientLevel. A min or max of -999.0 marks it as unset.
	 */
	public void fillManualSpecialChargeInvoiceLineInfo(InvoiceLineVarious invoiceLineSpecialCharge, SpecialCharge specialCharge, InvoiceHeader invoiceHeader, Double amountFromInvoiceLine, Double adjAmountFromInvoiceLine, ReasonCode adjReasonCode, GenericSpecialChargePrice generalSpecialChargePrice, boolean priceSetAtClientLevel) throws ServerArchipelException{
		Customer customer = invoiceHeader.getCustomer();
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		String description = null;
		Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();	
		if(specialCharge.getDescription(customer.getLanguage()) != null) {
			description = specialCharge.getDescription(customer.getLanguage()).getDescription();	
		}else if (specialCharge.getDescription(plantLanguage) != null){
			description = specialCharge.getDescription(plantLanguage).getDescription();
		}
		
		double percentage = 0.0;
		double amountForSpecialChargeLine = 0.0;
		double adjAmountForSpecialChargeLine = 0.0;
		double overAmount = 0.0;
		// With client-level pricing the defaults are not applied, so values the caller already set
		// on the line survive; a fixed charge then also keeps its price and amount.
		if(!priceSetAtClientLevel){
			invoiceLineSpecialCharge.fillDefaultValuesSpecialCharges();
		}
		if (!specialCharge.isFixedAmount()) {
			// Percentage -> Amount = percentage/100 * overamount
			percentage = (generalSpecialChargePrice != null) ? generalSpecialChargePrice.getPercentage() : specialCharge.getActivePercentage(invoiceHeader.getInvoiceDate());
			// A price-list entry overrides the charge's percentage, and its min and max override
			// the charge's own limits only when they are not -999.
			double spcMinAmount = (generalSpecialChargePrice != null && generalSpecialChargePrice.getMinimumAmount() != -999.0) ? generalSpecialChargePrice.getMinimumAmount()
					:(specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : -999.0);
			double spcMaxAmount = (generalSpecialChargePrice != null && generalSpecialChargePrice.getMaximumAmount() != -999.0) ? generalSpecialChargePrice.getMaximumAmount()
					: (specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : -999.0);
			
			if (amountFromInvoiceLine != null && amountFromInvoiceLine != 0){
				overAmount = amountFromInvoiceLine;
				// Example: over amount 1234.56 at 2.5 % with 2 decimals gives 30.864, rounded to
				// 30.86. Under rounding mode 3 the amount is rounded to 31 instead and later
				// passed through round5. With a min of 50 and a positive over amount the result
				// becomes 50.
				amountForSpecialChargeLine = roundTotalAmntInvoice == 3 ? 
											ABSNumberUtils.round(overAmount*percentage/100, 0) 
											: ABSNumberUtils.round(overAmount*percentage/100, decimals);
				if ((amountForSpecialChargeLine < spcMinAmount) && (overAmount > 0) && (spcMinAmount != -999.0)){
					amountForSpecialChargeLine = spcMinAmount;
				}
				// The max cap is skipped when it is not greater than the min, so the min wins in
				// that case.
				if ((amountForSpecialChargeLine > spcMaxAmount) && (overAmount > 0) && (spcMaxAmount > spcMinAmount) && (spcMaxAmount != -999.0)){
					amountForSpecialChargeLine = spcMaxAmount;
				}
				if(roundTotalAmntInvoice == 3){
					amountForSpecialChargeLine = ABSNumberUtils.round5(amountForSpecialChargeLine);
				}
			}
			if (adjReasonCode != null && adjAmountFromInvoiceLine != null && adjAmountFromInvoiceLine != 0){
				overAmount = adjAmountFromInvoiceLine;
				// Adjustments are rounded to the currency decimals even under rounding mode 3.
				adjAmountForSpecialChargeLine = ABSNumberUtils.round(adjAmountFromInvoiceLine*percentage/100, decimals);
				if ((adjAmountForSpecialChargeLine < spcMinAmount) && (overAmount > 0) && (spcMinAmount != -999.0)){
					adjAmountForSpecialChargeLine = spcMinAmount;
				}
				if ((adjAmountForSpecialChargeLine > spcMaxAmount) && (overAmount > 0) && (spcMaxAmount > spcMinAmount) && (spcMaxAmount != -999.0)){
					adjAmountForSpecialChargeLine = spcMaxAmount;
				}
			}
			invoiceLineSpecialCharge.setAmount(amountForSpecialChargeLine);
			invoiceLineSpecialCharge.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
			invoiceLineSpecialCharge.setGenerated(true);
		} else {
			// Fixed charges record no over amount and no percentage.
			overAmount = 0.0;
			percentage = 0.0;
			if(!priceSetAtClientLevel){
				//Fixed Amount -> Amount = specialChagre.getActiveAmount()
				amountForSpecialChargeLine = (generalSpecialChargePrice != null) ? generalSpecialChargePrice.getPrice() : specialCharge.getActiveAmount(invoiceHeader.getInvoiceDate());
				// The unrounded value is kept as the price and the rounded one as the amount.
				// Example: 12.3456 with 2 decimals gives price 12.3456 and amount 12.35.
				invoiceLineSpecialCharge.setPrice(amountForSpecialChargeLine);
				amountForSpecialChargeLine = ABSNumberUtils.round(amountForSpecialChargeLine, decimals);
				invoiceLineSpecialCharge.setAmount(amountForSpecialChargeLine);
				invoiceLineSpecialCharge.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
			}
		}
		// Type, header, code, description and over amount are set for both charge kinds.
		invoiceLineSpecialCharge.setInvoiceLineType(getInvoiceLineTypeSC());
		invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
		invoiceLineSpecialCharge.setCode(specialCharge.getCode());
		invoiceLineSpecialCharge.setDescription(description);
		invoiceLineSpecialCharge.setOverAmount(overAmount);
		// An adjustment is only recorded when a reason and an adjustment base were given.
		if (adjReasonCode != null && adjAmountFromInvoiceLine != null){
			invoiceLineSpecialCharge.setAdjustmentAmount(adjAmountForSpecialChargeLine);
			invoiceLineSpecialCharge.setAdjustmentReason(adjReasonCode);
		}		
		// The line is subject to the minimum only when both the special charge line type and the
		// charge itself are included in the minimum.
		invoiceLineSpecialCharge.setSubjectToMinimum(getInvoiceLineTypeSC().isIncludeInMinimumCalc() && specialCharge.isIncludeInInvoiceMinimum());
		// Generated lines carry no turnover group.
		if(invoiceLineSpecialCharge.isGenerated()){
			invoiceLineSpecialCharge.setTurnoverGroup(null);
		}
		invoiceLineSpecialCharge.setPercentage(percentage);
	}
	
	public void updateMinimumInvoiceAmountLines (InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines) throws ServerArchipelException {
		updateMinimumInvoiceAmountLines(invoiceHeader, alsoCreate, updateTaxLines, false);
	}
	
	public void updateMinimumInvoiceAmountLines (InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, boolean calledFromPDAonlyTOCreate) throws ServerArchipelException {
		updateMinimumInvoiceAmountLines(invoiceHeader, alsoCreate, updateTaxLines, calledFromPDAonlyTOCreate, false, null);
	}
	
	/**
	 * Keeps the minimum invoice amount line (type 17) in step with the stored lines subject to the
	 * minimum; its target amount is minimum minus their sum, floored at zero and rounded. An
	 * existing line is topped up, removed or reset depending on the case; a missing line is
	 * created when the sum is below the minimum, or for a new manual invoice, provided alsoCreate
	 * is set. Consolidated line taxes and tax group lines follow.
	 */
	public void updateMinimumInvoiceAmountLines (InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, boolean calledFromPDAonlyTOCreate, boolean newManualInvoice,
			                                     ArrayList<Currency> currencies) throws ServerArchipelException {
		InvoiceLine invoiceLine = null;
		long invoiceHeaderID = invoiceHeader.getID();
		double minInvoiceAmountPerCustomer = 0;
		// Client invoices take the minimum from the client's invoice category, other invoices from
		// the customer for this header. A minimum of zero ends the method.
		if(invoiceHeader.getInvoiceHeaderClient() == null)
			minInvoiceAmountPerCustomer = invoiceHeader.getCustomer().getMinimumInvoiceAmount(invoiceHeader);
		else {
			Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
			minInvoiceAmountPerCustomer = client.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();
		}

		//No minimum invoice amount defined for client
		if(minInvoiceAmountPerCustomer == 0) return;
		double invoiceAmountsSubjectToMinimum = 0;
		// The sum covers stored lines of this header that are subject to the minimum and extended,
		// with further conditions on line type IDs 14, 18 and 13.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
		sc.addCondition("subjectToMinimum", 1, "Y", 9);
		sc.addCondition("extend", 1, "Y", 9);
		sc.addCondition("invoiceLineType_id", 2, 14, 9);
		sc.addCondition("invoiceLineType_id", 2, 18, 9);
		sc.addCondition("invoiceLineType_id", 2, 13, 9);
		invoiceAmountsSubjectToMinimum = pdInvoiceLine.getSumOfAmountsOrAdjustments(sc);

		// The existing type 17 line, if any, is looked up by header and line type.
		sc = new SelectionCriteria();
		sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
		sc.addCondition("invoiceLineType", 1, 17, 9);
		ArrayList oneInvoiceLineVarious = pdInvoiceLine.getCollection(sc);
						
		// Example: minimum 100 and subject sum 72.4 give 27.6 with 2 decimals; a sum of 100 or
		// more is floored to 0.
		double roundedAmt = ABSNumberUtils.round((minInvoiceAmountPerCustomer - invoiceAmountsSubjectToMinimum), invoiceHeader.getCurrency().getInvoiceAmountDecimals());
		if(roundedAmt < 0) roundedAmt = 0;
		
		// The existing-line branch is also entered for type 2 headers that are not new manual
		// invoices, even with no stored line; then nothing is created.
		if ((oneInvoiceLineVarious != null && !oneInvoiceLineVarious.isEmpty())
			|| (invoiceHeader.getInvoiceType() == 2 && !newManualInvoice)) {		
			if(!(oneInvoiceLineVarious.isEmpty())) {
				invoiceLine = (InvoiceLine) oneInvoiceLineVarious.get(0);  
				invoiceLine.setInvoiceHeader(invoiceHeader);
				BigDecimal calcAmmount = BigDecimal.valueOf(invoiceLine.getAmount() + invoiceAmountsSubjectToMinimum);
				
				if (calcAmmount.compareTo(BigDecimal.valueOf(minInvoiceAmountPerCustomer)) != 0) {
					if(invoiceLine.isSubjectToMinimum() && (invoiceAmountsSubjectToMinimum - minInvoiceAmountPerCustomer) < invoiceLine.getAmount()) {
						//Case 2: Minimum amount was not reached by adding new lines, but the Special Charges is generated by this minimum amount row; therefore it must be included "extend"
						invoiceLine.setAmount(invoiceLine.getAmount() + roundedAmt);
						pdInvoiceLine.updateAmount(invoiceLine.getID(), invoiceLine.getAmount());
						//Mise a jour aussi en InvoiceCurrency
						if(currencies != null){
							// The line is reloaded before its currency records are rewritten for
							// each non-null currency slot.
							pdInvoiceLine.load(invoiceLine);
							invoiceLine.setInvoiceHeader(invoiceHeader);
							//if any conversion currency is not null, store it
							for(int i = 0; i <= 2; i++){
								Currency currency = currencies.get(i);
								if(currency != null) {
									boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
									createOrUpdateInvoiceLineCurrency(invoiceLine, false, currency, i, sameCurrency);
								}
							}
						}
						//if the createonly invline is created in the current transaction,then we need to update amount to the already created entity
						if(invoiceHeader.getInvoiceLines().contains(invoiceLine)){
							// The copy in the header's in-memory line list receives the rounded
							// gap.
							invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().indexOf(invoiceLine)).setAmount(roundedAmt);
						}
					} else if ((invoiceAmountsSubjectToMinimum >= minInvoiceAmountPerCustomer || invoiceAmountsSubjectToMinimum == 0) && !((invoiceHeader.getInvoiceType() == 2) || calledFromPDAonlyTOCreate)){
						//Case 3: Minimum amount was reached by adding new lines; therefore do not generate the Special Charge
						pdInvoiceLine.remove(invoiceLine.getID());
					} else {
						//Case 1: Minimum amount was not reached by new lines
						invoiceLine.setAmount(roundedAmt);
						// Case 1 stores the rounded gap as the new amount.
						pdInvoiceLine.updateAmount(invoiceLine.getID(), invoiceLine.getAmount());
						//Mise a jour aussi en InvoiceCurrency
						if(currencies != null){
							pdInvoiceLine.load(invoiceLine);
							invoiceLine.setInvoiceHeader(invoiceHeader);
							//if any conversion currency is not null, store it
							for(int i = 0; i <= 2; i++){
								Currency currency = currencies.get(i);
								if(currency != null) {
									boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
									createOrUpdateInvoiceLineCurrency(invoiceLine, false, currency, i, sameCurrency);
								}
							}
						}
						//if the createonly invline is created in the current transaction,then we need to update amount to the already created entity
						if(invoiceHeader.getInvoiceLines().contains(invoiceLine)){
							invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().indexOf(invoiceLine)).setAmount(roundedAmt);
						}
					}
				}
			}			
		} else {
			// A line is created when the sum is below the minimum or the invoice is a new manual
			// invoice, and alsoCreate is set.
			if ((invoiceAmountsSubjectToMinimum < minInvoiceAmountPerCustomer || newManualInvoice) && alsoCreate) {
				//Minimum amount line doesn't exist yet; therefore create it
				invoiceLine = new InvoiceLineVarious();
				invoiceLine.fillDefaultValuesMinInvoiceAmount();
				// Code "Min", a number from the minimum window, and the description of line type
				// 17 in the customer language with plant fallback.
				invoiceLine.setCode("Min");
				int nextInvoiceLineNumber = getNextLineNumber(invoiceHeader.getID(), 17);
				invoiceLine.setLineNumber(nextInvoiceLineNumber);
				invoiceLine.setInvoiceHeader(invoiceHeader);
				invoiceLine.setAmount(roundedAmt);
				fillManualMinimumInvoiceAmountInvoiceLineInfo(invoiceLine, invoiceHeader.getInvoiceBusinessUnit());
				invoiceLine.setDescription(getInvLineDescription(17, invoiceHeader.getCustomer().getLanguage().getID(), session.getCurrentBusinessUnit().getPlant().getLanguage().getID()));
				// With the VERTEXTAX module the taxes and tax group are attached through
				// calculateTaxGroupForVertex.
				calculateTaxGroupForVertex(invoiceLine);				
				//adjustmentReason: the last one found on the header's lines
				Iterator it = invoiceHeader.getInvoiceLines().iterator();
				// The adjustment reason of the last header line that has one is copied to the new
				// line.
				ReasonCode reasonCode = null;
				while(it.hasNext()){
					InvoiceLine il = (InvoiceLine) it.next();
					if(il.getAdjustmentReason() != null) {
						reasonCode = il.getAdjustmentReason();
					}
				}
				invoiceLine.setAdjustmentReason(reasonCode);
				if(hasContractPO) {
					getPurchaseOrder(invoiceLine);
				}
				long id = pdInvoiceLine.createInfo(invoiceLine);
				//Mise a jour aussi en InvoiceCurrency	
				if(currencies != null){
					//if any conversion currency is not null, store it
					for(int i = 0; i <= 2; i++){
						Currency currency = currencies.get(i);
						if(currency != null){
							boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
							createOrUpdateInvoiceLineCurrency(invoiceLine, true, currency, i, sameCurrency);
						}
					}
				}
				// The ID returned by createInfo is set on the line.
				invoiceLine.setID(id);
				//The new line is added to the header's lines only when called from the PDA version
				if(calledFromPDAonlyTOCreate)
					invoiceHeader.getInvoiceLines().add(invoiceLine);
			}
		}
		// invoiceLine is null when no line was found or created, which skips both tax steps.
		if(hasInvoiceLineTax && invoiceLine != null && invoiceLine.getInvoiceHeader().getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()){
			//Update amount and overamount for tax-lines of consolidated invoices when MIN_FAC is created
			createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLine);
		}
		// PDA create calls skip tax group lines here.
		if (updateTaxLines && invoiceLine != null && !calledFromPDAonlyTOCreate) createOrUpdateTaxGroupLines(invoiceLine, alsoCreate, true);		
	}
	
	private long updateTaxInvoiceLine(InvoiceLineVarious taxInvoiceLine, String taxGroupCode, int taxType) throws ServerArchipelException {
		return updateTaxInvoiceLine(taxInvoiceLine, taxGroupCode, taxType, 0.0);
	}
	
	/**
	 * Recomputes a tax line from the base reported for its group: index 0 is the over amount,
	 * index 1 the adjusted amount, and their sum the total. With INVOICELINETAX the amount is the
	 * per-line tax total plus tax on the adjusted part; otherwise the data layer rounds percentage
	 * × total. Returns the ID reported by the update, and callers treat -1 as a dropped line.
	 */
	private long updateTaxInvoiceLine(InvoiceLineVarious taxInvoiceLine, String taxGroupCode, int taxType, double taxAmountFromInvLineTax) throws ServerArchipelException {
		//index 0: over amount, index 1: adjusted amount
		double overAmount = pdInvoiceLine.getAmountForTax(taxInvoiceLine.getInvoiceHeader().getID(), taxType, taxGroupCode).get(0);
		double overAdjustedAmount = pdInvoiceLine.getAmountForTax(taxInvoiceLine.getInvoiceHeader().getID(), taxType, taxGroupCode).get(1);
		double overAmountTotal = overAmount+overAdjustedAmount;
		
		int decimals = taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
		double amount;
		if(hasInvoiceLineTax) {
			// Example: per-line taxes of 21.00, adjusted base 10 and 21 % give 21 + 2.1 = 23.1
			// before rounding.
			double notRoundedAmount = taxAmountFromInvLineTax + overAdjustedAmount* taxInvoiceLine.getPercentage()/100;
			double notRoundedOverAmount = taxAmountFromInvLineTax;
			amount = roundTotalAmntInvoice == 3 ? 
					ABSNumberUtils.round(notRoundedAmount, 0) 
					: ABSNumberUtils.round(notRoundedAmount, decimals);						
			overAmount = roundTotalAmntInvoice == 3 ? 
					ABSNumberUtils.round(notRoundedOverAmount, 0) 
					: ABSNumberUtils.round(notRoundedOverAmount, decimals);
		} else {		
			amount = pdInvoiceLine.getRoundedAmount(taxInvoiceLine.getPercentage(), overAmountTotal, decimals);
			overAmount = pdInvoiceLine.getRoundedAmount(taxInvoiceLine.getPercentage(), overAmount, decimals);
		}
		return pdInvoiceLine.updateAmountForTaxInvoiceLine(taxInvoiceLine.getID(), amount, overAmount, overAmountTotal);
	}
	
	/**
	 * Finds the stored tax line (type 18) for a group code on the header. The tax type only
	 * narrows the search under US definitions. Returns the first match or null.
	 */
	private InvoiceLineVarious getTaxInvoiceLine(String taxGroupCode, int taxType, long invoiceHeaderID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
		sc.addCondition("invoiceLineType", 1, 18, 9);
		if (isTaxDefinitionUS()) {
			sc.addCondition("taxType", 1, taxType, 9);
		}
		sc.addCondition("code", 1, taxGroupCode, 9);

		ArrayList oneInvoiceLineVarious = pdInvoiceLine.getCollection(sc);
		if (oneInvoiceLineVarious != null && !oneInvoiceLineVarious.isEmpty()) {
			return (InvoiceLineVarious) oneInvoiceLineVarious.get(0);
		}
		return null;
	}

	
	/**
	 * Suffix for the descriptions of US state, city and county tax lines.
	 */
	private String getUSTaxLineDescription() {
		return "Tax";
	}
	
	
	/**
	 * Creates missing and updates existing tax lines for the line's tax group, without an old cost
	 * center or currency records.
	 */
	public void updateTaxGroupLines(InvoiceLine invoiceLine) throws ServerArchipelException {
		createOrUpdateTaxGroupLines(invoiceLine, true, true);
	}
	
	/**
	 * Create or update city or county tax group invoice lines + adapt cost center tables
	 * @param invoiceLine - transaction 
	 * @param alsoUpdate 
	 * @param alsoCreate
	 * @param splitOnInvoice used to generate a new line number for the created invoice line
	 * @param lineNumber if the invoice does not need to be split, it will be used for the created invoice line
	 * @param oldCostCenter
	 * @param costCenter
	 * @throws ServerArchipelException
	 */
	protected void createOrUpdateCityCountyInvoiceLine(InvoiceLine invoiceLine, boolean alsoUpdate, 
			boolean alsoCreate, boolean splitOnInvoice, int lineNumber, CostCenter oldCostCenter, 
			CostCenter costCenter) throws ServerArchipelException {
		// Creates or updates the city and county tax lines of a US header alongside its state
		// line.
		InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
		// Slot 0 is the city with jurisdiction layer 1 and tax authority type 3; slot 1 is the
		// county with layer 2 and authority type 2. Empty slots are skipped.
		CityCounty[] cityCounty = new CityCounty[2];
		int taxType = invoiceLine.getTaxType();
		String taxGroupCode = null;
		if (invoiceLine.getTaxGroup() != null) {
			taxGroupCode = invoiceLine.getTaxGroup().getCode();
		}
		int[] jurisdictionLayer = new int[2];

		if (invoiceHeader.getInvoiceHeaderUS().getTaxCity() != null) {
			cityCounty[0] = invoiceHeader.getInvoiceHeaderUS().getTaxCity();
			jurisdictionLayer[0] = 1;
		}
		if (invoiceHeader.getInvoiceHeaderUS().getTaxCounty() != null) {
			cityCounty[1] = invoiceHeader.getInvoiceHeaderUS().getTaxCounty();
			jurisdictionLayer[1] = 2;
		}

		for (int i=0; i<2; i++) {
			if (cityCounty[i] != null) {
				// The per-line tax total for this layer is only read with INVOICELINETAX,
				// otherwise it is 0.
				double taxAmountFromInvLineTax = computeTaxAmountFromInvoiceLineTax(invoiceHeader, taxType, jurisdictionLayer[i]);

				pdCityCounty.loadInfo(cityCounty[i]);
				// Local tax lines are keyed by the authority's code or name, so city and county
				// lines stay apart from the state line.
				InvoiceLineVarious taxGroupInvoiceLineLocal = getTaxInvoiceLine(cityCounty[i].getTaxAuthorityCodeOrName(), taxType, invoiceHeader.getID());

				// Base amount (index 0) of the line's tax group, used when a city or county line
				// is created.
				@SuppressWarnings("unchecked")
				double invoiceLineAmount = pdInvoiceLine.getAmountForTax(invoiceHeader.getID(), taxType, taxGroupCode).get(0);
				// An existing line is updated through processCostCenterInfoForTaxLines; its
				// authority type is set on the object after that update.
				if (taxGroupInvoiceLineLocal != null) {
					processCostCenterInfoForTaxLines(alsoUpdate, oldCostCenter, costCenter, invoiceHeader, taxType, taxAmountFromInvLineTax,
							taxGroupCode, taxGroupInvoiceLineLocal);
					if (i == 0) {
						taxGroupInvoiceLineLocal.setTaxAuthorityType(3);
					} else if (i == 1) {
						taxGroupInvoiceLineLocal.setTaxAuthorityType(2);
					}
				} else if (alsoCreate) {
					createInvoiceLineAndProcessCostCenterInfoForTaxLines(splitOnInvoice, lineNumber, oldCostCenter, costCenter,
							invoiceHeader, cityCounty[i], taxType, taxAmountFromInvLineTax, invoiceLineAmount, i==0 ? 3 : 2);
				}
			}
		}

	}

	private double computeTaxAmountFromInvoiceLineTax(InvoiceHeader invoiceHeader, int taxType, int jurisdictionLayer)
			throws ServerArchipelException {
		double taxAmountFromInvLineTax = 0;
		if (hasInvoiceLineTax) {
			taxAmountFromInvLineTax = pdInvoiceLineTax.getTotalInvoiceLinesTaxAmountForUS(invoiceHeader.getID(), taxType,
					jurisdictionLayer);
		}
		return taxAmountFromInvLineTax;
	}

	/**
	 * Creates a city or county tax line unless its active rate at the invoice date or the base is
	 * zero. The amount is the per-line tax total with INVOICELINETAX, otherwise base × rate / 100,
	 * rounded to units under mode 3. Example: base 200 at 1.5 % gives 3.00.
	 */
	private void createInvoiceLineAndProcessCostCenterInfoForTaxLines(boolean splitOnInvoice, int lineNumber,
			CostCenter oldCostCenter, CostCenter costCenter, InvoiceHeader invoiceHeader, CityCounty cityCounty, int taxType,
			double taxAmountFromInvLineTax, double invoiceLineAmount, int taxAuthorityType) throws ServerArchipelException {
		double localPercentage = cityCounty.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
		if (localPercentage == 0 || invoiceLineAmount == 0) {
			return;
		}
		InvoiceLineVarious invoiceLineCityCountyTaxGroup = new InvoiceLineVarious();
		invoiceLineCityCountyTaxGroup.fillDefaultValuesTaxGroup();
		invoiceLineCityCountyTaxGroup.setInvoiceHeader(invoiceHeader);
		invoiceLineCityCountyTaxGroup.setInvoiceLineType(getInvoiceLineTypeTAX());
		invoiceLineCityCountyTaxGroup.setCode(cityCounty.getTaxAuthorityCodeOrName());
		invoiceLineCityCountyTaxGroup.setDescription(cityCounty.getName() + " " + getUSTaxLineDescription());
		double notRoundedAmt = 0;
		if (hasInvoiceLineTax) {
			notRoundedAmt = taxAmountFromInvLineTax;
		} else {
			notRoundedAmt = invoiceLineAmount * localPercentage / 100;
		}
		invoiceLineCityCountyTaxGroup.setAmount(roundTotalAmntInvoice == 3 ?
				ABSNumberUtils.round(notRoundedAmt, 0) : // round to unit
					ABSNumberUtils.round(notRoundedAmt, invoiceHeader.getCurrency().getInvoiceAmountDecimals())); // round to decimals
		invoiceLineCityCountyTaxGroup.setTurnoverGroup(null);
		invoiceLineCityCountyTaxGroup.setPercentage(localPercentage);
		// Without a split, the caller's state line number is reused, so city and county lines
		// share the number of the state line.
		if (splitOnInvoice) {
			lineNumber = getNextLineNumber(invoiceHeader.getID(), 18);
		}

		invoiceLineCityCountyTaxGroup.setLineNumber(lineNumber);
		invoiceLineCityCountyTaxGroup.setTaxType(taxType);
		invoiceLineCityCountyTaxGroup.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
		invoiceLineCityCountyTaxGroup.setOverAmount(invoiceLineAmount);
		invoiceLineCityCountyTaxGroup.setGenerated(true);
		invoiceLineCityCountyTaxGroup.setTaxAuthorityType(taxAuthorityType);
		pdInvoiceLine.createInfo(invoiceLineCityCountyTaxGroup);
		if (!isSettlementActive()) { // no cost centers on settlement invoices
			if (costCenter != null) {
				createOrUpdateCostCenterInfoForTaxLines(costCenter, invoiceLineCityCountyTaxGroup, true, oldCostCenter);
			}
		}
	}

	/**
	 * Only acts when alsoUpdate is set. It refreshes the tax line amount and, outside settlement,
	 * the cost center records when the update returned an ID.
	 */
	private void processCostCenterInfoForTaxLines(boolean alsoUpdate, CostCenter oldCostCenter, CostCenter costCenter,
			InvoiceHeader invoiceHeader, int taxType, double taxAmountFromInvLineTax, String taxGroupCode,
			InvoiceLineVarious taxGroupInvoiceLineLocal) throws ServerArchipelException {
		taxGroupInvoiceLineLocal.setInvoiceHeader(invoiceHeader);
		long updatedTaxInvLineID = -1;
		if (alsoUpdate) {
			if (hasInvoiceLineTax) {
				updatedTaxInvLineID = updateTaxInvoiceLine(taxGroupInvoiceLineLocal, taxGroupCode, taxType, taxAmountFromInvLineTax);
			} else {
				updatedTaxInvLineID = updateTaxInvoiceLine(taxGroupInvoiceLineLocal, taxGroupCode, taxType, 0d);
			}

			if (!isSettlementActive()) {
				if (costCenter != null && updatedTaxInvLineID != -1) {
					createOrUpdateCostCenterInfoForTaxLines(costCenter, taxGroupInvoiceLineLocal, false, oldCostCenter);
				}
			}
		}
	}
	
	/**
	 * Create cost center records + cost center reporting record on invoice line level
	 * @param costCenter
	 * @param taxInvoiceLine
	 * @throws ServerArchipelException
	 */
	protected void createCostCenterRecordsForTaxLines(CostCenter costCenter, InvoiceLineVarious taxInvoiceLine) throws ServerArchipelException {
		// Element 0 of the data-layer result is the summed amount for this tax code and cost
		// center. The cost center line gets the tax percentage of it as amount, and the same sum
		// as quantity.
		@SuppressWarnings("unchecked")
		ArrayList<Object> sumAmtAndQty = pdInvoiceLine.getSumAmountAndQtyForTaxAndCostCenter(taxInvoiceLine.getInvoiceHeader().getID(),
				taxInvoiceLine.getCode(), costCenter.getID());
		if (sumAmtAndQty != null) {
			CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
			// Example: a sum of 500 at 21 % with 2 decimals gives 105.00.
			double amount = ABSNumberUtils.round((Double) sumAmtAndQty.get(0)*taxInvoiceLine.getPercentage()/100,taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
			ccil.setAmount(amount);
			ccil.setQuantity((Double) sumAmtAndQty.get(0));
			ccil.setCostCenter(costCenter);
			ArrayList<CostCenterInvoiceLine> allCCILines = new ArrayList<>();
			allCCILines.add(ccil);
			pdInvoiceLine.createCostCenterInvoiceLines(taxInvoiceLine.getID(), allCCILines);
		}

		// The week and year of the header end date, or of the invoice date when there is no end
		// date, select the report bucket.
		Date endDate = taxInvoiceLine.getInvoiceHeader().getEndDate();
		if (endDate == null) {
			endDate = taxInvoiceLine.getInvoiceHeader().getInvoiceDate();
		}
		@SuppressWarnings("unchecked")
		ArrayList<Object> sumAmtAndQtyPerWeek = pdInvoiceLine.getSumAmountAndQtyForTaxAndCostCenter(taxInvoiceLine.getInvoiceHeader().getID(),
				taxInvoiceLine.getCode(), costCenter.getID(), ABSDateUtils.getYearNumberOfWeek(endDate), ABSDateUtils.getWeekNumber(endDate));
		if (sumAmtAndQtyPerWeek != null && sumAmtAndQty != null) {
			CostCenterReport ccr = new CostCenterReport();
			// The report amount is computed from the overall sum, while its quantity comes from
			// the weekly sum.
			double amount = ABSNumberUtils.round((Double) sumAmtAndQty.get(0)*taxInvoiceLine.getPercentage()/100,taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
			ccr.setAmount(amount);
			ccr.setQuantity((Double) sumAmtAndQtyPerWeek.get(0));
			ccr.setCostCenter(costCenter);
			ccr.setYear(ABSDateUtils.getYearNumberOfWeek(endDate));
			ccr.setWeek(ABSDateUtils.getWeekNumber(endDate));
			ArrayList<CostCenterReport> allCCRLines = new ArrayList<>();
			allCCRLines.add(ccr);
			pdInvoiceLine.createCostCenterReport(taxInvoiceLine.getID(), allCCRLines);
		}
	}

	/**
	 * Create or update cost center records and reporting record on invoice line level
	 * @param newCostCenter the new costcenter that will be saved
	 * @param taxInvoiceLine tax invoice line
	 * @param justCreated boolean (true if a tax line has just been created)
	 * @param oldCostCenter the previous costcenter whose records are deleted and rebuilt
	 * @throws ServerArchipelException
	 */
	protected void createOrUpdateCostCenterInfoForTaxLines(CostCenter newCostCenter, InvoiceLineVarious taxInvoiceLine,
			boolean justCreated, CostCenter oldCostCenter) throws ServerArchipelException {
		// A new tax line gets fresh records from its own amount and billed quantity. An existing
		// line has the old cost center's records deleted and rebuilt, and the new cost center's
		// records replaced.
		if (justCreated) {
			createCostCenterRecords(taxInvoiceLine, true, newCostCenter, taxInvoiceLine.getAmount(), taxInvoiceLine.getBilledQty());
		} else {
			if (oldCostCenter != null) {
				// remove old cost center info linked to a tax line
				pdInvoiceLine.deleteCostCenterInfo(taxInvoiceLine.getID(), oldCostCenter.getID());
				createCostCenterRecordsForTaxLines(oldCostCenter, taxInvoiceLine);
			}
			CostCenterInvoiceLine costCenterInvoiceLine = pdInvoiceLine.getCostCenterInvoiceLine(taxInvoiceLine.getID(), newCostCenter.getID());
			if (costCenterInvoiceLine != null) {
				pdInvoiceLine.deleteCostCenterInfo(taxInvoiceLine.getID(), newCostCenter.getID());
			}
			createCostCenterRecordsForTaxLines(newCostCenter, taxInvoiceLine);
		}
	}

	/**
	 * Create or update invoice lines for taxgroups.
	 * @param invoiceLine
	 * @param alsoCreate (true if you also want to create)
	 * @param alsoUpdate (true if you also want to update)
	 * @throws ServerArchipelException
	 */
	public void createOrUpdateTaxGroupLines(InvoiceLine invoiceLine, boolean alsoCreate, boolean alsoUpdate) throws ServerArchipelException {
		createOrUpdateTaxGroupLines(invoiceLine, alsoCreate, alsoUpdate, null, null);
	}

	/**
	 * Creates or updates the tax lines fed by one invoice line. This requires a tax line type for
	 * the plant, a taxable customer, a tax group, a taxable country, an extended line and, under
	 * US definitions, a line type with a tax type. US headers get a state line plus city and
	 * county lines; others get one line per tax group code. Per-line tax, cost center and currency
	 * records are refreshed along the way.
	 */
	public void createOrUpdateTaxGroupLines(InvoiceLine invoiceLine, boolean alsoCreate, boolean alsoUpdate,
			CostCenter oldCostCenter, ArrayList<Currency> currencies) throws ServerArchipelException {
		if (!isTaxInvoiceLineTypeDefinedForPlant()) {
			return;
		}
		// Refreshes taxableCountry for this customer; this only changes anything under US
		// definitions.
		refreshTaxableCountry(invoiceLine.getInvoiceHeader().getCustomer().getID());
		if ((invoiceLine.getInvoiceHeader().getCustomer().isTaxable()) && (invoiceLine.getTaxGroup() != null)
				&& taxableCountry != null && (invoiceLine.isExtend())
				&& (!isTaxDefinitionUS() || invoiceLine.getInvoiceLineType().getTaxType() != 0)) {
			InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
			Customer customer = invoiceHeader.getCustomer();
			int lineNumber = 0;

			String taxGroupCode = null;
			if (invoiceLine.getTaxGroup() != null) {
				taxGroupCode = invoiceLine.getTaxGroup().getCode();
			}
			// The group is re-read by code for the customer's country; a null result gives a zero
			// base.
			TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(taxGroupCode, customer.getCountry().getID());
			int taxType = invoiceLine.getTaxType();
			boolean justCreated = false;

			if (isTaxDefinitionUS()) {
				// Without a state on the US header nothing is done, not even city or county lines.
				States states = invoiceHeader.getInvoiceHeaderUS().getTaxStates();
				if (states == null) {
					return;
				}
				// Per-line tax records are rebuilt first, so the totals read from them below
				// include this line.
				createOrUpdateTaxesPerInvoiceLine(invoiceLine, invoiceHeader, taxGroup);
				pdStates.loadInfo(states);

				// Base for the state line: the data-layer sum for this header, tax type, group and
				// state.
				double overAmountForStates = taxGroup == null ? 0.0
						: pdInvoiceLine.getAmountForStatesForTaxUS(invoiceHeader.getID(), taxType, taxGroup.getID(),
								states.getID());

				boolean splitOnInvoice = states.isSplitTaxOnInvoice();
				boolean isSuppressStateTax = false;
				// The state tax is suppressed when the group is in the list loaded by
				// loadStatesTaxGroup; a new suppressed line gets percentage 0.
				if (taxGroup != null && suppressPerTaxGroup != null && !suppressPerTaxGroup.isEmpty()) {
					isSuppressStateTax = suppressPerTaxGroup.contains(taxGroup);
				}

				InvoiceLineVarious taxGroupInvoiceLineStates = getTaxInvoiceLine(states.getCode(), taxType,
						invoiceHeader.getID());

				// A fresh number from the tax window is taken first and replaced by the existing
				// line's number when there is one. City and county lines reuse it when the state
				// does not split taxes.
				lineNumber = getNextLineNumber(invoiceHeader.getID(), 18);
				if (taxGroupInvoiceLineStates != null) {
					taxGroupInvoiceLineStates.setInvoiceHeader(invoiceHeader);
					lineNumber = taxGroupInvoiceLineStates.getLineNumber();
					if (alsoUpdate) {
						long updatedTaxInvLineID = -1;
						if (hasInvoiceLineTax) {
							double taxAmountForState = pdInvoiceLineTax.getTotalInvoiceLinesTaxAmountForUS(
									invoiceHeader.getID(), taxType, 0);
							updatedTaxInvLineID = pdInvoiceLine.updateAmountForStatesTaxInvoiceLine(
									taxGroupInvoiceLineStates, overAmountForStates, taxAmountForState);
						} else {
							updatedTaxInvLineID = pdInvoiceLine.updateAmountForStatesTaxInvoiceLine(
									taxGroupInvoiceLineStates, overAmountForStates);
						}
						// -1 from the update drops the line, so no cost center records are written
						// for it.
						if (updatedTaxInvLineID == -1L) {
							taxGroupInvoiceLineStates = null;
						}
					} else {
						// With alsoUpdate false, an existing state line is removed when its group
						// is suppressed.
						if (isSuppressStateTax) { // if the flag is set, we delete the tax line
							pdInvoiceLine.remove(taxGroupInvoiceLineStates.getID());
							taxGroupInvoiceLineStates = null;
						}
					}
				} else if (alsoCreate) {
					double percentage = states.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());

					// zeroLines lets a zero-base state line be created. Example: base 1000 at 6 %
					// gives 60.00, or 0 when suppressed.
					if (overAmountForStates != 0.0 || zeroLines) {
						taxGroupInvoiceLineStates = new InvoiceLineVarious();
						taxGroupInvoiceLineStates.fillDefaultValuesTaxGroup();

						taxGroupInvoiceLineStates.setInvoiceHeader(invoiceHeader);
						taxGroupInvoiceLineStates.setInvoiceLineType(getInvoiceLineTypeTAX());
						taxGroupInvoiceLineStates.setCode(states.getCode());
						taxGroupInvoiceLineStates.setDescription(states.getCode() + " " + getUSTaxLineDescription());
						taxGroupInvoiceLineStates.setPercentage(isSuppressStateTax ? 0.0 : percentage);
						taxGroupInvoiceLineStates.setTaxAuthorityType(1);

						double notRoundedAmt = 0.0;
						if (hasInvoiceLineTax) {
							notRoundedAmt = pdInvoiceLineTax.getTotalInvoiceLinesTaxAmountForUS(
									invoiceHeader.getID(), taxType, 0);
						} else {
							notRoundedAmt = overAmountForStates * (isSuppressStateTax ? 0.0 : (percentage / 100));
						}
						taxGroupInvoiceLineStates
								.setAmount(roundTotalAmntInvoice == 3 ? ABSNumberUtils.round(notRoundedAmt, 0)
										: ABSNumberUtils.round(notRoundedAmt,
												invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

						taxGroupInvoiceLineStates.setTurnoverGroup(null);
						taxGroupInvoiceLineStates.setLineNumber(lineNumber);
						taxGroupInvoiceLineStates.setTaxType(taxType);
						taxGroupInvoiceLineStates.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
						taxGroupInvoiceLineStates.setOverAmount(overAmountForStates);
						taxGroupInvoiceLineStates.setGenerated(true); // autogenerated
						pdInvoiceLine.createInfo(taxGroupInvoiceLineStates);
						justCreated = true;
					}
				}
				CostCenter costCenter = null;
				// Only miscellaneous lines carry their own cost center here, and not under
				// settlement.
				if (!isSettlementActive() && invoiceLine instanceof InvoiceLineVarious && ((InvoiceLineVarious) invoiceLine).getCostCenter() != null) {
					costCenter = ((InvoiceLineVarious) invoiceLine).getCostCenter();
				}
				// Cost center records are handled when the state line exists and either an old or
				// a new cost center is known.
				if ((taxGroupInvoiceLineStates != null) && (costCenter != null || oldCostCenter != null)) {
					createOrUpdateCostCenterInfoForTaxLines(costCenter, taxGroupInvoiceLineStates, justCreated, oldCostCenter);
				}
				if ((invoiceHeader.getInvoiceHeaderUS() != null)
						&& ((invoiceHeader.getInvoiceHeaderUS().getTaxCity() != null)
								|| (invoiceHeader.getInvoiceHeaderUS().getTaxCounty() != null))) {
					createOrUpdateCityCountyInvoiceLine(invoiceLine, alsoUpdate, alsoCreate, splitOnInvoice, lineNumber,
							oldCostCenter, costCenter);
				}
			} else {
				// Non-US: one tax line per tax group code, built from the EU base of the group.
				createOrUpdateTaxesPerInvoiceLine(invoiceLine, invoiceHeader, taxGroup);
				double overAmountForStates = taxGroup == null ? 0.0
						: pdInvoiceLine.getAmountForStatesForTaxEU(invoiceHeader.getID(), taxGroup.getCode());
				// Debtors with country code BE and a credit percentage have their base reduced by
				// that percentage, and the reduced base is added to the header's excl-VAT total.
				// Example: base 1000 at 2 % gives 980, which is taxed and added.
				if (invoiceHeader.getDebtor() != null && invoiceHeader.getDebtor().getCountry() != null
						&& "BE".equals(invoiceHeader.getDebtor().getCountry().getCode())
						&& invoiceHeader.getCreditLimitPerc() != 0.0) {
					overAmountForStates = overAmountForStates
							- overAmountForStates * invoiceHeader.getCreditLimitPerc() / 100;
					invoiceHeader
							.setTotalAmountExclVAT(invoiceHeader.getTotalAmountExclVAT() + overAmountForStates);
				}
				// Non-US tax lines are searched with tax type 0, which getTaxInvoiceLine does not
				// use outside US definitions.
				InvoiceLineVarious taxGroupInvoiceLine = taxGroup != null
						? getTaxInvoiceLine(taxGroup.getCode(), 0, invoiceHeader.getID())
						: null;
				if (taxGroupInvoiceLine != null) {
					taxGroupInvoiceLine.setInvoiceHeader(invoiceHeader);
					if (alsoUpdate) {
						long updatedTaxInvLineID = -1;
						if (hasInvoiceLineTax) {
							double taxAmountFromInvLineTax = pdInvoiceLineTax.getTotalInvoiceLinesTaxAmountForEU(
									invoiceHeader.getID(), taxGroup.getCode());
							updatedTaxInvLineID = updateTaxInvoiceLine(taxGroupInvoiceLine, taxGroup.getCode(), taxType,
									taxAmountFromInvLineTax);
						} else { 
							updatedTaxInvLineID = updateTaxInvoiceLine(taxGroupInvoiceLine, taxGroup.getCode(), taxType);
						}
						if (updatedTaxInvLineID == -1L) {
							taxGroupInvoiceLine = null;
						} else {
							createOrUpdateForCurrencies(currencies, invoiceHeader, taxGroupInvoiceLine, false);
						}
					}
				} else if (alsoCreate) {
					// A credited header whose invoice date is missing is loaded first, because the
					// rate is taken at the credited invoice's date; otherwise at this invoice's
					// date.
					if (invoiceHeader.getCreditedInvoiceHeader() != null
							&& invoiceHeader.getCreditedInvoiceHeader().getInvoiceDate() == null) {
						pdInvoiceHeader.loadMinInfo(invoiceHeader.getCreditedInvoiceHeader());
					}
					double percentage = taxGroup == null ? 0.0
							: taxGroup.getActiveTaxRate(
									invoiceHeader.getCreditedInvoiceHeader() != null
											? invoiceHeader.getCreditedInvoiceHeader().getInvoiceDate()
											: invoiceHeader.getInvoiceDate());

					// No line is created when the rate or the base is zero. Example: base 980 at
					// 21 % gives 205.80.
					if (percentage != 0 && overAmountForStates != 0.0) {
						taxGroupInvoiceLine = new InvoiceLineVarious();
						taxGroupInvoiceLine.fillDefaultValuesTaxGroup();

						taxGroupInvoiceLine.setInvoiceHeader(invoiceHeader);
						taxGroupInvoiceLine.setInvoiceLineType(getInvoiceLineTypeTAX());
						taxGroupInvoiceLine.setCode(taxGroup.getCode());
						taxGroupInvoiceLine.setDescription(taxGroup.getDescription());
						double notRoundedAmt = 0.0;
						if (hasInvoiceLineTax) {
							notRoundedAmt = pdInvoiceLineTax.getTotalInvoiceLinesTaxAmountForEU(
									invoiceHeader.getID(), taxGroup.getCode());
						} else {
							notRoundedAmt = overAmountForStates * percentage / 100;
						}
						taxGroupInvoiceLine
								.setAmount(roundTotalAmntInvoice == 3 ? ABSNumberUtils.round(notRoundedAmt, 0)
										: ABSNumberUtils.round(notRoundedAmt,
												invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						taxGroupInvoiceLine.setOverAmount(overAmountForStates);
						taxGroupInvoiceLine.setTurnoverGroup(null);
						taxGroupInvoiceLine.setPercentage(percentage);
						lineNumber = getNextLineNumber(invoiceHeader.getID(), 18);
						taxGroupInvoiceLine.setLineNumber(lineNumber);
						taxGroupInvoiceLine.setTaxType(taxType);
						taxGroupInvoiceLine.setGenerated(true);
						// The processing business unit of this line is the session's current one,
						// while US tax lines use the invoice business unit.
						taxGroupInvoiceLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
						pdInvoiceLine.createInfo(taxGroupInvoiceLine);

						// A new non-US tax line also gets currency records for each non-null slot
						// of the given list.
						if (currencies != null) {
							for (int i = 0; i <= 2; i++) {
								Currency currency = currencies.get(i);
								if (currency != null) {
									boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
									createOrUpdateInvoiceLineVariousCurrency(taxGroupInvoiceLine, true, currency, i,
											sameCurrency);
								}
							}
						}

						justCreated = true;
					}
				}
				// Cost center records are written only for lines of types 15 and 16, which are
				// cast to InvoiceLineVarious for their cost center, and only outside settlement.
				if (taxGroupInvoiceLine != null && !isSettlementActive()
						&& (invoiceLine.getInvoiceLineType().getType() == 15
						|| invoiceLine.getInvoiceLineType().getType() == 16)
						&& ((InvoiceLineVarious) invoiceLine).getCostCenter() != null) {
					createOrUpdateCostCenterInfoForTaxLines(((InvoiceLineVarious) invoiceLine).getCostCenter(),
							taxGroupInvoiceLine, justCreated, oldCostCenter);
				}
			}
		}
	}

	/**
	 * With INVOICELINETAX, rebuilds the per-line tax records of an extended line with a tax group,
	 * using the group's rate at the header end date. DB flag 'I' creates them once, 'U' deletes
	 * and recreates them, and 'X' skips the line. Types 16 and 17 are rebuilt whenever the outer
	 * condition holds.
	 */
	private void createOrUpdateTaxesPerInvoiceLine(InvoiceLine invoiceLine, InvoiceHeader invoiceHeader,
			TaxGroup taxGroup) throws ServerArchipelException {
		if (!hasInvoiceLineTax) {
			return;
		}

		if (invoiceLine.isExtend() && invoiceLine.getTaxGroup() != null && invoiceLine.getDbFlag() != 'X'
				&& (invoiceLine.getDbFlag() != 'I'
						|| !pdInvoiceLineTax.existTaxesForInvoiceLine(invoiceLine.getID()))) {
			if (invoiceLine.getDbFlag() == 'I' && !pdInvoiceLineTax.existTaxesForInvoiceLine(invoiceLine.getID())) {
				createTaxesPerInvoiceLine(invoiceLine, taxGroup.getActiveTaxRate(invoiceHeader.getEndDate()));
			} else if (invoiceLine.getDbFlag() == 'U') {
				pdInvoiceLineTax.deleteTaxesForInvoiceLine(invoiceLine.getID());
				createTaxesPerInvoiceLine(invoiceLine, taxGroup.getActiveTaxRate(invoiceHeader.getEndDate()));
			}
			if (invoiceLine.getInvoiceLineType().getType() == 17
					|| invoiceLine.getInvoiceLineType().getType() == 16) {
				if (!pdInvoiceLineTax.existTaxesForInvoiceLine(invoiceLine.getID())) {
					createTaxesPerInvoiceLine(invoiceLine, taxGroup.getActiveTaxRate(invoiceHeader.getEndDate()));
				} else {
					pdInvoiceLineTax.deleteTaxesForInvoiceLine(invoiceLine.getID());
					createTaxesPerInvoiceLine(invoiceLine, taxGroup.getActiveTaxRate(invoiceHeader.getEndDate()));
				}
			}
		}
	}

	/**
	 * US taxes come from the generator together with the suppressed groups; others are computed
	 * from the rate and the currency decimals. Every generated record is created in turn.
	 */
	private void createTaxesPerInvoiceLine(InvoiceLine invoiceLine, double percentage)
			throws ServerArchipelException {
		InvoiceLineTaxGenerator iltGenerator = Main.getBean(InvoiceLineTaxGenerator.class);
		List<InvoiceLineTax> invoicelineTaxLines = null;

		if (isTaxDefinitionUS()) {
			invoicelineTaxLines = iltGenerator.createUSTaxes(invoiceLine.getInvoiceHeader(), suppressPerTaxGroup,
					invoiceLine);
		} else {
			invoicelineTaxLines = iltGenerator.createEUTaxes(percentage,
					invoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals(), invoiceLine);
		}
		for (InvoiceLineTax ilt : invoicelineTaxLines) {
			pdInvoiceLineTax.create(ilt);
		}
	}

	/**
	 * Numbers the line in its type's window, fills it by type, looks up a PO and stores it. It
	 * then writes currency, cost center, consolidated per-line tax and tax group records. Returns
	 * the same object carrying its new ID.
	 */
	public InvoiceLineProduct addManualInvoiceLineProduct(InvoiceLineProduct invoiceLineProduct,
			boolean updateTaxLines, boolean updateCurrency) throws ServerArchipelException {
		int type = invoiceLineProduct.getInvoiceLineType().getType();

		int invoiceLineNumber = getNextLineNumber(invoiceLineProduct.getInvoiceHeader().getID(), type);

		invoiceLineProduct.setLineNumber(invoiceLineNumber);

		// Product-like types get the PSFM fill, types 3 and 4 the weighing fill, and types 19 and
		// 12 only a tax group. Other types are stored as given.
		if (type == 1 || type == 2 || type == 5 || type == 7 || type == 9 || type == 11 || type == 26
				|| type == 30 || type == 6 || type == 8 || type == 10 || type == 35) {
			fillManualPSFMInvoiceLineInfo(invoiceLineProduct);
		} else if (type == 3 || type == 4) {
			fillManualWEIGHTInvoiceLineInfo(invoiceLineProduct);
		} else if (type == 19 || type == 12) {
			fillRelatedTaxGroup(invoiceLineProduct, -1);
		}

		// No PO lookup for line type IDs 18 and 14.
		if (hasContractPO && invoiceLineProduct.getInvoiceLineType().getID() != 18L
				&& invoiceLineProduct.getInvoiceLineType().getID() != 14L) {
			getPurchaseOrder(invoiceLineProduct);
		}

		long id = pdInvoiceLine.create(invoiceLineProduct);
		invoiceLineProduct.setID(id);

		// Three slots, where the index is the invoice currency type: 0 header currency, 1 customer
		// invoice currency, 2 plant currency. Each non-null slot takes the exchange rate stored on
		// the header currency record for that type before the line currency record is created.
		if (updateCurrency) {
			InvoiceHeader invoiceHeader = invoiceLineProduct.getInvoiceHeader();
			ArrayList<Currency> currencies = new ArrayList<Currency>();
			currencies.add(invoiceHeader.getCurrency());
			currencies.add(invoiceHeader.getCustomer().getInvoiceCurrency());
			currencies.add(invoiceHeader.getCustomer().getPlantCurrency());
			for (int i = 0; i <= 2; i++) {
				Currency currency = currencies.get(i);
				if (currency != null) {
					boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
					InvoiceHeaderCurrency ihc = new InvoiceHeaderCurrency(invoiceHeader.getID());
					ihc.setCurrency(currency);
					ihc.setInvoiceCurrencyType(i);
					pdInvoiceHeaderCurrency.load(ihc);
					currency.setExchangeRate(ihc.getExchangeRate());
					createOrUpdateInvoiceLineCurrency(invoiceLineProduct, true, currency, i, sameCurrency);
				}
			}
		}
		// Cost center records are written outside settlement only.
		if (!isSettlementActive() && invoiceLineProduct.getCostCenter() != null) {
			createCostCenterRecords(invoiceLineProduct);
		}
		if (hasInvoiceLineTax && invoiceLineProduct.getInvoiceHeader().getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
			createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLineProduct);
		}
		if (updateTaxLines) {
			createOrUpdateTaxGroupLines(invoiceLineProduct, true, updateTaxLines);
		}

		// Runs after the line is stored, so its taxes and tax group can be saved against its ID.
		calculateTaxGroupForVertex(invoiceLineProduct);

		return invoiceLineProduct;
	}

	/**
	 * With the VERTEXTAX module, the plant-wide taxable country replaces taxableCountry, and taxes
	 * are attached to this single line before its tax group and type are stored.
	 */
	private void calculateTaxGroupForVertex(InvoiceLine invoiceLine) throws ServerArchipelException {
		if (hasVertexTax) {
			InvoiceLineTaxes ilt = Main.getBean(InvoiceLineTaxes.class);
			taxableCountry = pdCountry.getTaxableCountry();
			ilt.attachTaxesToASingleInvoiceLineUS(invoiceLine, hasVertexTax, taxableCountry,
					invoiceLine.getInvoiceHeader().getCustomer().getCountry().getID());
			pdInvoiceLine.storeTaxGroupAndType(invoiceLine);
		}
	}

	/**
	 * Taxes go on the statement only with both the PERIODSTATEMENT and TAXONSTATEMENT modules, a
	 * taxable customer with payment method 2, and a debtor whose send-statement value is not 3.
	 */
	private boolean isTaxOnStatement(InvoiceHeader invoiceHeader) {
		return (hasModule(ABSModules.PERIODSTATEMENT) && hasModule(ABSModules.TAXONSTATEMENT))
				&& invoiceHeader.getCustomer().isTaxable()
				&& invoiceHeader.getCustomer().getPaymentMethod() == 2
				&& invoiceHeader.getDebtor().getCustomerBillingInfo()
						.getSendStatement() != 3;
	}

	/**
	 * Pairs a line with its position in the list it was found in, so callers can replace it at the
	 * same index; getInvLineVarious casts without checking the type.
	 */
	protected static class InvLineAndIndex
	{
		InvoiceLine invLine;
		int indexOf;		
		
		public InvLineAndIndex(InvoiceLine invLine, int indexOf)
		{
			super();
			this.invLine = invLine;
			this.indexOf = indexOf;
		}
		public InvoiceLine getInvLine()
		{
			return invLine;
		}	
		
		public InvoiceLineVarious getInvLineVarious()
		{
			return (InvoiceLineVarious)invLine;
		}
		public int getIndexOf() {
			return indexOf;
		}		
	}	

	// Add invoice line VARIOUS directly to invoice header 
	public InvoiceLineVarious addManualInvoiceLineVarious(InvoiceLineVarious invoiceLineVarious, 
			boolean updateTaxLines, boolean updateCurrency) throws ServerArchipelException
	{
	    // Numbers, normalizes and stores a miscellaneous line. It then writes cost center records
	    // outside settlement, currency records, consolidated per-line taxes and tax group lines,
	    // passing the same currency list so new tax lines get currency records too.
	    int type = invoiceLineVarious.getInvoiceLineType().getType();
		int invoiceLineNumber = getNextLineNumber(invoiceLineVarious.getInvoiceHeader().getID(), type);
		invoiceLineVarious.setLineNumber(invoiceLineNumber);
		// Blank or null codes become a single space.
		invoiceLineVarious.setCode((invoiceLineVarious.getCode() != null && ! invoiceLineVarious.getCode().trim().isEmpty()
				        ? invoiceLineVarious.getCode() : " "));
		// Set subject to minimum according to invoice line type.
		invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.getInvoiceLineType().isIncludeInMinimumCalc());
		invoiceLineVarious.setExtend(true);
		// Under US state rules the tax group may be dropped before the line is stored.
		setTaxGroupNull(invoiceLineVarious);
		//Saving InvoiceLine
		long id = pdInvoiceLine.create(invoiceLineVarious);
		invoiceLineVarious.setID(id);
		if (! isSettlementActive() && invoiceLineVarious.getCostCenter() != null)
			createCostCenterRecords(invoiceLineVarious);
		
		// Stays null without updateCurrency, so the tax group update then writes no currency
		// records.
		ArrayList<Currency> currencies = null;
		if (updateCurrency) {
			//SAVE the InvoiceLineCurrencies
			InvoiceHeader invoiceHeader = invoiceLineVarious.getInvoiceHeader();
			currencies = new ArrayList<Currency>();
			currencies.add(invoiceHeader.getCurrency());
			currencies.add(invoiceHeader.getCustomer().getInvoiceCurrency());
			currencies.add(invoiceHeader.getCustomer().getPlantCurrency());
			for (int i = 0; i <= 2; i++)
			{
				Currency currency = currencies.get(i);
				if (currency != null) {				
					boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
					InvoiceHeaderCurrency ihc = new InvoiceHeaderCurrency(invoiceHeader.getID());
					ihc.setCurrency(currency);
					ihc.setInvoiceCurrencyType(i);
					pdInvoiceHeaderCurrency.load(ihc);
					// the exchange rate depends on the currency type on the current invoice header
					currency.setExchangeRate(ihc.getExchangeRate());
					createOrUpdateInvoiceLineCurrency(invoiceLineVarious, true, currency, i, sameCurrency);				
				}
			}		
		}
		if (hasInvoiceLineTax && invoiceLineVarious.getInvoiceHeader().getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
			createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLineVarious);
		}
		if (updateTaxLines)
			createOrUpdateTaxGroupLines(invoiceLineVarious, true, updateTaxLines, null, currencies);
		calculateTaxGroupForVertex(invoiceLineVarious);
		return invoiceLineVarious;
	}	
	
	/**
	 * For types 15 and 16 under US definitions without the VERTEXTAX module, a tax group not
	 * allowed for the customer's state and line type is removed. In all other cases the group is
	 * kept.
	 */
	public void setTaxGroupNull(InvoiceLineVarious invoiceLineVarious) throws ServerArchipelException 
	{		
		Customer customer = invoiceLineVarious.getInvoiceHeader().getCustomer();	
		
		int type = invoiceLineVarious.getInvoiceLineType().getType();
		
		if ((type == 15 || type == 16) &&
				isTaxDefinitionUS() && !hasVertexTax &&
				customer.getStates()!= null && invoiceLineVarious.getTaxGroup()!= null) {
			
			if (pdTaxGroup.existsTaxGroupForStateAndInvLineType(customer.getStates().getID(), invoiceLineVarious.getInvoiceLineType().getID(), invoiceLineVarious.getTaxGroup().getID())) 
			{
				//do nothing
			}
			else 
			{
					invoiceLineVarious.setTaxGroup(null);	
			}						
		}
	}	

	
	//helper function - assumes the amount is correctly allocated to the cost centers
	public void createCostCenterRecords(InvoiceLine invoiceLine) throws ServerArchipelException
	{
		// Deletes the line's earlier cost center info first, then writes new records from the
		// line's own cost center, amount and billed quantity.
		createCostCenterRecords(invoiceLine, true, invoiceLine.getCostCenter(), invoiceLine.getAmount(), invoiceLine.getBilledQty());
	}

	//helper function - assumes the amount is correctly allocated to the cost centers
	public void createCostCenterRecords(InvoiceLine invoiceLine, boolean deleteRecordsFirst) throws ServerArchipelException
	{
		createCostCenterRecords(invoiceLine, deleteRecordsFirst, invoiceLine.getCostCenter(), invoiceLine.getAmount(), invoiceLine.getBilledQty());
	}

	/**
	 * Writes one cost center report record for the week of the header end date (or the invoice
	 * date) and one cost center line record, both with the given amount and quantity.
	 * deleteRecordsFirst clears all earlier cost center info of the line.
	 */
	public void createCostCenterRecords(InvoiceLine invoiceLine, boolean deleteRecordsFirst, 
			CostCenter costCenter, double amount, double quantity) throws ServerArchipelException
	{
		//WE CLEAR first ALL the records
		if (deleteRecordsFirst)
			pdInvoiceLine.deleteCostCenterInfo(invoiceLine.getID());		
		

		//Add the cost center report info
		Date endDate = invoiceLine.getInvoiceHeader().getEndDate();
		if (endDate == null)
			endDate = invoiceLine.getInvoiceHeader().getInvoiceDate();
		CostCenterReport ccr = new CostCenterReport();
		ccr.setAmount(amount);
		ccr.setQuantity(quantity);
		ccr.setCostCenter(costCenter);		
		ccr.setYear(ABSDateUtils.getYearNumberOfWeek(endDate));		
		ccr.setWeek(ABSDateUtils.getWeekNumber(endDate));
		
		ArrayList allCCRLines = new ArrayList();
		allCCRLines.add(ccr);
		pdInvoiceLine.createCostCenterReport(invoiceLine.getID(), allCCRLines);

		//Add the cost center invoice line info
		CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
		ccil.setAmount(amount);
		ccil.setQuantity(quantity);
		ccil.setCostCenter(costCenter);		
		
		ArrayList allCCILines = new ArrayList();
		allCCILines.add(ccil);
		pdInvoiceLine.createCostCenterInvoiceLines(invoiceLine.getID(), allCCILines);
	}
	
	/**
	 * A generated line type counts as defined for the plant when it has a plant sequence.
	 */
	public boolean isSpecialChargeInvoiceLineTypeDefinedForPlant() throws ServerArchipelException
	{
		Integer spCHarges = getSeqSpecialCharges();
		return (spCHarges != null);
	}

	public boolean isTaxInvoiceLineTypeDefinedForPlant() throws ServerArchipelException
	{
		Integer spTaxes = getSeqTaxes();
		return (spTaxes != null);
	}
	
	public boolean isMinInvAmountInvoiceLineTypeDefinedForPlant() throws ServerArchipelException
	{
		Integer spMinAmnt = getSeqMinimumAmount();
		return (spMinAmnt != null);
	}

	public List<String> getInvoiceLineCodeAndDescription(int type, long itemID, long plpcID, long customerID) throws ServerArchipelException
	{
		Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
		long plantLanguageID = plantLanguage.getID();		
		
		// The customer's language ID is read by a code lookup; on failure it stays -1 and is
		// passed on as such.
		long customerLanguageID= -1;
		try {
			customerLanguageID = HelperService.getIDByCode("CUSTOMER",
					"CUSTOMER_ID", "LANGUAGE_ID", customerID);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		return pdInvoiceLine.getInvoiceLineCodeAndDescription(type, itemID, plpcID, customerLanguageID, plantLanguageID);
	}
	
	/**
	 * Returns the stored group for the code and country, or a new group holding only the code;
	 * fillRelatedTaxGroup checks the ID to tell the two apart.
	 */
	protected  TaxGroup getTaxGroupForCode(String taxGroupCode, long countryID) throws ServerArchipelException 
	{
		TaxGroup taxGroup = new TaxGroup();  // creates Tax Group entity with non existing code (not found in db)
		taxGroup.setCode(taxGroupCode);
		
		// load properties for the TaxGroup using its code
		TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(taxGroupCode, countryID);
		if (foundTaxGroup != null)
			return foundTaxGroup;		
		else
			return taxGroup;		
	}
	
	// Loads the customer's state and tax authorities when they are not loaded yet
	private void loadTaxesInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// An empty code is taken to mean the object was not loaded yet.
		if (invoiceHeader.getCustomer().getStates() != null && "".equals(invoiceHeader.getCustomer().getStates().getCode()))
			pdStates.load(invoiceHeader.getCustomer().getStates());
		
		if (invoiceHeader.getCustomer().getCityTaxAuthority() != null && "".equals(invoiceHeader.getCustomer().getCityTaxAuthority().getTaxAuthorityCode()))
			pdCityCounty.load(invoiceHeader.getCustomer().getCityTaxAuthority());

		if (invoiceHeader.getCustomer().getCountyTaxAuthority() != null && "".equals(invoiceHeader.getCustomer().getCountyTaxAuthority().getTaxAuthorityCode()))
			pdCityCounty.load(invoiceHeader.getCustomer().getCountyTaxAuthority());

	}

	//Generating virtual invoice header
	// Returns the virtual invoice header filled with invoice lines
	// if newLine=true -> the changedInvoiceLine.getInvoiceHeader().getInvoiceLines() does not contain changedInvoiceLine
	public InvoiceHeader getVirtualInvoiceHeader(InvoiceLine changedInvoiceLine, boolean newLine, boolean specialChargesGenerated) throws ServerArchipelException
	{
		// Recomputes special charge, minimum and tax lines in memory around one changed line.
		// Existing lines are updated at their index, new ones are added with DB flag 'I', and
		// inserted lines that end up empty are flagged 'X'. The lines themselves are not stored
		// here.
		InvoiceHeader invoiceHeader = changedInvoiceLine.getInvoiceHeader();
		loadTaxesInfo(invoiceHeader);
		List allInvoiceLines = invoiceHeader.getInvoiceLines();		
		// A new changed line is placed at index 0 so it takes part in the sums, and it is removed
		// from index 0 again before returning.
		if (newLine)
			allInvoiceLines.add(0,changedInvoiceLine);		
		
		//SpecialCharges
		Iterator itSpecialCharge;
		CustomerSpecialCharge specialCharge;
		CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine;
		InvLineAndIndex invLineAndIndex = null;
		InvoiceLineVarious invoiceLineSpecialCharge = null;
		boolean updateSpChargePerSpChargeLine = false;

		
		// 1. SpecialCharges		
		// We search the special charge price list corresponding to the endDate of the invoice header
		Integer spCharges = getSeqSpecialCharges();
		// Special charges are handled only when the plant has a special charge line type and the
		// changed line carries charges. Price lists of kind 10 active at the header end date
		// supply current prices.
		if (spCharges != null)
		{
			if (changedInvoiceLine.getAllSpecialCharges() != null)
			{
				
				custSpChargeAppliedToSpChargeInvLine = getCustomerSpecificSpecialCharge(invoiceHeader.getCustomer(), spChargeAppliedToSpChargeInvLine);
				updateSpChargePerSpChargeLine = (custSpChargeAppliedToSpChargeInvLine != null);
				
				itSpecialCharge = changedInvoiceLine.getAllSpecialCharges().iterator();
				List<PriceListPerCustomer> specialChargePriceLists =
						Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 10,
								invoiceHeader.getEndDate(), PriceListPerCustomer.class);				
				while (itSpecialCharge.hasNext()) 
				{
					specialCharge = (CustomerSpecialCharge) itSpecialCharge.next();
					// Fixed-amount charges do not depend on line amounts and are skipped.
					if (specialCharge.isFixedAmount())
						continue;	// Special charge with fixed amount					
					
					// OBS: we use allInvoice lines so we obtain, based on the type and code, only the lines that has actually been added
					invLineAndIndex = getInvoiceLineOfTypeAndCode(allInvoiceLines, 
							getInvoiceLineTypeSC(), specialCharge.getCode(), 0);					
					GenericSpecialChargePrice currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, 
							specialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
					if (invLineAndIndex != null)			
					{
						invoiceLineSpecialCharge = invLineAndIndex.getInvLineVarious();
						invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
						
						updateVirtualSpecialChargeInvoiceLine(invoiceLineSpecialCharge, specialCharge, currentPrice);							
						// An updated line left with no amount, adjustment or reason is flagged 'X'
						// when it was only inserted in this session, so it is not stored later.
						if (invoiceLineSpecialCharge.getAmount() == 0 && invoiceLineSpecialCharge.getAdjustmentAmount() == 0 
								&& invoiceLineSpecialCharge.getAdjustmentReason() == null)
						{
							if (invoiceLineSpecialCharge.getDbFlag() == 'I')
								invoiceLineSpecialCharge.setDbFlag('X');
						}						
						// we add the new updated invoice line to the collection - 
						allInvoiceLines.remove(invLineAndIndex.getIndexOf());
						// Put back at the same index to keep the line order.
						allInvoiceLines.add(invLineAndIndex.getIndexOf(), invoiceLineSpecialCharge);
						continue;	// Special charge - updated or added to the invoice lines of the virtual invoice 
					}
					// A missing charge line is added with amount 0 by
					// createVirtualSpecialChargeInvoiceLine, optionally marked generated.
					invoiceLineSpecialCharge = 
						createVirtualSpecialChargeInvoiceLine(invoiceHeader, specialCharge, changedInvoiceLine, currentPrice);
					if (specialChargesGenerated)
						invoiceLineSpecialCharge.setGenerated(true);
					allInvoiceLines.add(invoiceLineSpecialCharge);
				}				
				// The applied charge is handled last, after the other charge lines exist in the
				// list. A new line for it is recalculated at once, because its creation sets the
				// amount to 0.
				if (updateSpChargePerSpChargeLine)
				{
					invLineAndIndex = getInvoiceLineOfTypeAndCode(allInvoiceLines, 
							getInvoiceLineTypeSC(), custSpChargeAppliedToSpChargeInvLine.getCode(), 0);					
					GenericSpecialChargePrice currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, 
							custSpChargeAppliedToSpChargeInvLine, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());					
					if (invLineAndIndex != null)			
					{
						invoiceLineSpecialCharge = invLineAndIndex.getInvLineVarious();
						invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
						updateVirtualSpecialChargeInvoiceLine(invoiceLineSpecialCharge, custSpChargeAppliedToSpChargeInvLine, currentPrice);							
						if (invoiceLineSpecialCharge.getAmount() == 0 && invoiceLineSpecialCharge.getAdjustmentAmount() == 0 
								&& invoiceLineSpecialCharge.getAdjustmentReason() == null)
						{
							if (invoiceLineSpecialCharge.getDbFlag() == 'I')
								invoiceLineSpecialCharge.setDbFlag('X');
						}						
						// we add the new updated invoice line to the collection - 
						allInvoiceLines.remove(invLineAndIndex.getIndexOf());
						allInvoiceLines.add(invLineAndIndex.getIndexOf(), invoiceLineSpecialCharge);
					}
					else
					{
						invoiceLineSpecialCharge = 											
							createVirtualSpecialChargeInvoiceLine(invoiceHeader, custSpChargeAppliedToSpChargeInvLine, changedInvoiceLine, currentPrice);
						// we need the current price in case of percentage and in case of included in minimum;							
						updateVirtualSpecialChargeInvoiceLine(invoiceLineSpecialCharge, custSpChargeAppliedToSpChargeInvLine, currentPrice);			
						allInvoiceLines.add(invoiceLineSpecialCharge);						
					}
				}
			}
		}		
	
		// 2. MinimumInvoiceAmount
		// The customer invoice line type
		// It will be added only if minimum amount > 0
		
		InvoiceLineVarious invoiceLineSubjectToMinimum = null;
		// The minimum part runs only when the plant has the minimum line type and the minimum for
		// this header is positive.
		double minInvoiceAmountPerCustomer = invoiceHeader.getCustomer().getMinimumInvoiceAmount(invoiceHeader);
		Integer spMinAmnt = getSeqMinimumAmount();
		if (spMinAmnt != null && minInvoiceAmountPerCustomer > 0)
		{
			double invoiceAmountsSubjectToMinimum = 0.0;		
			double invoiceAmountsAndAdjSubjectToMinimum = 0.0;

			ReasonCode adjReason = null;
			
			boolean deleteMinInvAmountLine = false;
			
			Iterator it = allInvoiceLines.iterator();
			int indexOfInvLineSubjectToMin = -1;
			int crtLine = -1;
			// One pass finds the type 17 line and its index and sums the lines flagged for the
			// minimum calculation. Amounts are summed as they are, and amounts-with-adjustments
			// use the adjustment amount of adjusted lines; the last adjustment reason seen is
			// kept.
			while (it.hasNext())
			{
				InvoiceLine invLine = (InvoiceLine) it.next();
				crtLine++;
				if (invLine.getInvoiceLineType().getType() == 17)
				{
					invoiceLineSubjectToMinimum = (InvoiceLineVarious) invLine;
					indexOfInvLineSubjectToMin = crtLine;
					if (invLine.getLineNumber() == 0 )
					{
						// A minimum invoice amount line without line number is a virtual one - it will be deleted.
						deleteMinInvAmountLine = true;
					}
				}
				// Only lines marked to be considered in the minimum invoice amount calculation are summed.
				
				if (invLine.isIncludeInMinimumInvoiceAmountCalculation())
				{
					invoiceAmountsSubjectToMinimum += invLine.getAmount();
					if (invLine.getAdjustmentReason() != null)
					{
						invoiceAmountsAndAdjSubjectToMinimum += invLine.getAdjustmentAmount();
						adjReason = invLine.getAdjustmentReason();
					}
					else					
						invoiceAmountsAndAdjSubjectToMinimum += invLine.getAmount();
				}
			}			
			// A new virtual minimum line only appears for headers not of type 2 with an adjustment
			// reason and an adjusted sum in [0, minimum). Example: minimum 100 and adjusted sum 70
			// give an adjustment of 30.
			if (invoiceLineSubjectToMinimum == null)
			{				
				//We have no Minimum invoice amount invoice line
				if(invoiceHeader.getInvoiceType() != 2
					&& adjReason!=null
					&& invoiceAmountsAndAdjSubjectToMinimum >= 0  &&
					invoiceAmountsAndAdjSubjectToMinimum < minInvoiceAmountPerCustomer 
					&& (invoiceHeader.getInvoiceType() != 2  
												|| !(invoiceAmountsSubjectToMinimum < minInvoiceAmountPerCustomer))) {
					invoiceLineSubjectToMinimum = createVirtualMinAmountInvoiceLine(invoiceHeader, minInvoiceAmountPerCustomer,
																				invoiceAmountsAndAdjSubjectToMinimum , adjReason);
					
					fillManualMinimumInvoiceAmountInvoiceLineInfo(invoiceLineSubjectToMinimum, invoiceHeader.getInvoiceBusinessUnit());
					allInvoiceLines.add(invoiceLineSubjectToMinimum);
				}
			}
			else
			{
				// We have a minimum invoice amount invoice line and we will
				// update it according to current situation.	
				if (!deleteMinInvAmountLine) {
					// A numbered minimum line is updated; an inserted one whose sums are empty,
					// zero or negative is flagged 'X'.
					invoiceLineSubjectToMinimum.setInvoiceHeader(invoiceHeader);
					updateVirtualMinAmountInvoiceLine(invoiceLineSubjectToMinimum, minInvoiceAmountPerCustomer, invoiceAmountsAndAdjSubjectToMinimum, adjReason);
					if (invoiceAmountsSubjectToMinimum == 0 && invoiceAmountsAndAdjSubjectToMinimum == 0 && adjReason == null)
					{						
						// We don't have the min invoice amount line anymore
						if (invoiceLineSubjectToMinimum.getDbFlag() == 'I')
							invoiceLineSubjectToMinimum.setDbFlag('X');
					}
					// The line is also dropped when the relevant sum is zero or negative: the
					// plain sum without a reason, the adjusted sum with one.
					if ( (invoiceAmountsSubjectToMinimum <= 0 && adjReason == null) || (invoiceAmountsAndAdjSubjectToMinimum <= 0 && adjReason != null) )
					{						
						if (invoiceLineSubjectToMinimum.getDbFlag() == 'I')
							invoiceLineSubjectToMinimum.setDbFlag('X');
					}							
					
					allInvoiceLines.remove(indexOfInvLineSubjectToMin);
					allInvoiceLines.add(indexOfInvLineSubjectToMin, invoiceLineSubjectToMinimum);
				}
				else
				{
					// A line with number 0 is removed and rebuilt only under the same adjustment
					// condition as a new line.
					allInvoiceLines.remove(indexOfInvLineSubjectToMin);
					if (adjReason != null && invoiceAmountsAndAdjSubjectToMinimum >= 0 &&
							invoiceAmountsAndAdjSubjectToMinimum < minInvoiceAmountPerCustomer)
					{
						invoiceLineSubjectToMinimum = 
							createVirtualMinAmountInvoiceLine(invoiceHeader, minInvoiceAmountPerCustomer, invoiceAmountsAndAdjSubjectToMinimum , adjReason);
						fillManualMinimumInvoiceAmountInvoiceLineInfo(invoiceLineSubjectToMinimum, invoiceHeader.getInvoiceBusinessUnit());
						allInvoiceLines.add(invoiceLineSubjectToMinimum);
					}
				}
			}					
		}
		
		// 3. Taxes
		calculateTaxesForVirtualInvoice(changedInvoiceLine, invoiceHeader, allInvoiceLines);	
		if (newLine)
			allInvoiceLines.remove(0);
		invoiceHeader.setInvoiceLines(allInvoiceLines);
		return invoiceHeader;
	}
    
    /**
     * Tax-only variant: the caller supplies the line list, which becomes the header's lines
     * afterwards.
     */
    public InvoiceHeader getVirtualInvoiceHeaderForWebX( InvoiceHeader invoiceHeader, InvoiceLine changedInvoiceLine, boolean newLine, boolean specialChargesGenerated, List<InvoiceLine> allInvoiceLines ) throws ServerArchipelException {
    	loadTaxesInfo(invoiceHeader);

    	calculateTaxesForVirtualInvoice( changedInvoiceLine, invoiceHeader, allInvoiceLines );
    	
    	invoiceHeader.setInvoiceLines(allInvoiceLines);
    	return invoiceHeader;
    }
    
	/**
	 * Recomputes virtual tax lines. Nothing happens without a tax sequence, for consolidated
	 * invoices, or when taxes go on the statement. US headers sum amounts per tax type 1 to 3 into
	 * state, city and county lines; otherwise all lines sharing the changed line's group code feed
	 * one tax line.
	 */
	private void calculateTaxesForVirtualInvoice(InvoiceLine changedInvoiceLine,
			InvoiceHeader invoiceHeader, List allInvoiceLines ) throws ServerArchipelException
	{
		InvLineAndIndex invLineAndIndex = null;

		boolean deleteTaxInvLine = false;
		int indexOfInvLineTax = -1;	

		Integer spTaxes = getSeqTaxes();
		if( spTaxes == null ){
			//No tax sequence. Do not do anything
			return;
		}
		
		if( invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() )
			//No taxes on consolidated invoices
			return;
		
		if( isTaxOnStatement( invoiceHeader ) )
			//No tax lines are added, taxes are on the statement
			return;
		
		States states = invoiceHeader.getCustomer().getStates();
		InvoiceLineVarious taxInvoiceLine = null;

		// The customer's taxable country is refreshed under US definitions; without a taxable
		// country no tax lines are computed.
		refreshTaxableCountry( invoiceHeader.getCustomer().getID() );
		if( ( seqTaxes != null ) && ( taxableCountry != null ) ) {

			Iterator itInv = allInvoiceLines.iterator();
			int crtLine = -1;
			while( itInv.hasNext() ) {
				InvoiceLine invoiceLine = (InvoiceLine)itInv.next();
				crtLine++;
				//Tax line type
				if( invoiceLine.getInvoiceLineType().getType() == InvoiceLineTaxes.TAX_LINE_TYPE ) {
					// Keeps the index of the last tax line seen. A virtual tax line (number 0)
					// with the changed line's group code is marked for removal unless it is
					// updated below.
					indexOfInvLineTax = crtLine;
					boolean deleteAlreadyExistingTaxLine = (changedInvoiceLine.getTaxGroup() != null);
					deleteAlreadyExistingTaxLine = deleteAlreadyExistingTaxLine && invoiceLine.getCode().equals( changedInvoiceLine.getTaxGroup().getCode() );
					if( ( invoiceLine.getLineNumber() == 0 ) && ( deleteAlreadyExistingTaxLine ) ) {
						deleteTaxInvLine = true;
					}
						
				}
			}

			if( isTaxDefinitionUS() ) {

				// The index is the tax type 0 to 3; index 0 is summed but only 1 to 3 produce
				// lines. amount and adjamount include suppressed groups and feed city and county
				// lines, while the PerState arrays exclude them and feed the state line.
				double amount[] = new double[ 4 ];
				double amountPerState[] = new double[ 4 ];
				double adjamount[] = new double[ 4 ];
				double adjAmountPerState[] = new double[ 4 ];
				ReasonCode adjReasonCode[] = new ReasonCode[ 4 ];
				boolean[] existsTaxGroupNotSuppressed = new boolean[ 4 ];
				for( int i=0; i<4; i++ ) {
					amount[i] = 0.0;
					adjamount[i] = 0.0;
					adjReasonCode[i] = null;

					amountPerState[i] = 0.0;
					adjAmountPerState[i] = 0.0;
					existsTaxGroupNotSuppressed[i] = false;
				}

				Iterator it = allInvoiceLines.iterator();
				while( it.hasNext() ) {
					InvoiceLine invoiceLine = (InvoiceLine)it.next();
					//Only extended lines with a tax group
					if( ( !invoiceLine.isExtend() ) || ( invoiceLine.getTaxGroup() == null ) )
						continue;

					invoiceLine.setTaxType( invoiceLine.getInvoiceLineType().getTaxType() );

					//Line type ID=1 with subtypes 0-5, state "AL" and TaxGroups 05, 09, 11
					//are taxed as tax type 3
					if( ( CustomerCode.AMM.getCode().equalsIgnoreCase( getCompanyShortName() ) ) &&
						( states != null ) &&
						( states.getCode().startsWith("AL") ) &&
						(invoiceLine.getTaxGroup() != null) &&
						( ("05".equals( invoiceLine.getTaxGroup().getCode() )) ||
						("09".equals( invoiceLine.getTaxGroup().getCode() )) ||						
						("11".equals( invoiceLine.getTaxGroup().getCode() )) ) &&
						(invoiceLine.getInvoiceLineType().getID() == 1) &&
						( (invoiceLine.getInvoiceLineSubType() == 0) ||
						(invoiceLine.getInvoiceLineSubType() == 1) ||
						(invoiceLine.getInvoiceLineSubType() == 2) ||
						(invoiceLine.getInvoiceLineSubType() == 3) ||
						(invoiceLine.getInvoiceLineSubType() == 4) ||
						(invoiceLine.getInvoiceLineSubType() == 5) ) )
						invoiceLine.setTaxType( 3 );

					// Example: two type 1 lines of 100 and 50, the second adjusted to 40 with a
					// reason, give amount[1] 150, adjamount[1] 140, and the reason is kept.
					amount[ invoiceLine.getTaxType() ] = amount[ invoiceLine.getTaxType() ] + invoiceLine.getAmount();

					TaxGroup taxGroup = invoiceLine.getTaxGroup();
					taxGroup = pdTaxGroup.getTaxGroupForCode( taxGroup.getCode(), changedInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID() );

					boolean isSuppressPerTaxGroup = false;
						isSuppressPerTaxGroup = (suppressPerTaxGroup != null) && ( taxGroup != null ) && (suppressPerTaxGroup.contains( taxGroup ));
					if( !isSuppressPerTaxGroup ) {
						amountPerState[ invoiceLine.getTaxType() ] =
							amountPerState[ invoiceLine.getTaxType() ] + invoiceLine.getAmount();
						existsTaxGroupNotSuppressed[ invoiceLine.getTaxType() ] = true;
					}
					if( invoiceLine.getAdjustmentReason() != null ) {
						adjamount[ invoiceLine.getTaxType() ] =
							adjamount[ invoiceLine.getTaxType() ] + invoiceLine.getAdjustmentAmount();
						if( !isSuppressPerTaxGroup ) {
							adjAmountPerState[ invoiceLine.getTaxType() ] =
								adjAmountPerState[ invoiceLine.getTaxType() ] + invoiceLine.getAdjustmentAmount();
						}
						adjReasonCode[ invoiceLine.getTaxType() ] = invoiceLine.getAdjustmentReason();
					}
					else {
						adjamount[ invoiceLine.getTaxType() ] =
							adjamount[ invoiceLine.getTaxType() ] + invoiceLine.getAmount();
						if( !isSuppressPerTaxGroup ) {
							adjAmountPerState[ invoiceLine.getTaxType() ] =
								adjAmountPerState[ invoiceLine.getTaxType() ] + invoiceLine.getAmount();
						}
					}
				}

				// A state line per tax type is created when there is a non-suppressed base. An
				// existing one gets rate 0 and no reason when every contributor is suppressed.
				for( int taxType= 1; taxType <= 3; taxType ++ ) {
					if( states != null ) {
						invLineAndIndex = getInvoiceLineOfTypeAndCode( allInvoiceLines, getInvoiceLineTypeTAX(), states.getCode(), taxType );
						if( invLineAndIndex == null ) {
							if( ( amountPerState[taxType] != 0.0 ) ||
								( adjAmountPerState[taxType] != 0.0 ) ) { 
								taxInvoiceLine = createVirtualTaxInvoiceLine( invoiceHeader, states.getCode(), states.getCode()+" Tax",
									amountPerState[taxType], adjAmountPerState[taxType], adjReasonCode[taxType], states.getActiveTaxRateValue( taxType, invoiceHeader.getInvoiceDate() ), taxType );
								allInvoiceLines.add( taxInvoiceLine );
							}
						}
						else {
							taxInvoiceLine = invLineAndIndex.getInvLineVarious();
							taxInvoiceLine.setInvoiceHeader(invoiceHeader);
							ReasonCode adjReasonCodeToUse = adjReasonCode[taxType];
							double taxRate = 0.0;
							if( !existsTaxGroupNotSuppressed[taxType]) {
								//All of the contributing lines are only empty/Line not extended or suppresed TaxGroup
								adjReasonCodeToUse = null;
							}
							else {
								taxRate = states.getActiveTaxRateValue( taxType, invoiceHeader.getInvoiceDate() );
							}
							updateVirtualTaxInvoiceLine( taxInvoiceLine, amountPerState[taxType], adjAmountPerState[taxType], adjReasonCodeToUse, taxRate );
							if( ( amountPerState[taxType] == 0.0 )
								&&( adjamount[taxType] == 0.0 )
								&& ( adjReasonCode[taxType] == null ) ) {
								if( taxInvoiceLine.getDbFlag() == 'I' )
									taxInvoiceLine.setDbFlag( 'X' );	//Virtual Invoice as insert and then delete, it is set directly to Delete
							}

							allInvoiceLines.remove( invLineAndIndex.getIndexOf() );
							allInvoiceLines.add( invLineAndIndex.getIndexOf(), taxInvoiceLine );
						}
					}
					//Local taxes: city and county
						CityCounty city = invoiceHeader.getCustomer().getCityTaxAuthority();
						// City and county lines include suppressed groups and only exist when
						// their rate at the invoice date is not zero.
						if( city != null ) {
							double localPerc = city.getActiveTaxRateValue( taxType, invoiceHeader.getInvoiceDate() );
							if( localPerc != 0.0 ){
								invLineAndIndex = getInvoiceLineOfTypeAndCode( allInvoiceLines, getInvoiceLineTypeTAX(), city.getTaxAuthorityCodeOrName(), taxType );
								if( invLineAndIndex == null ) {
									if( ( amount[taxType] != 0.0 ) ||
										( adjReasonCode[taxType] != null ) ) {
										taxInvoiceLine = createVirtualTaxInvoiceLine( invoiceHeader, city.getTaxAuthorityCodeOrName(), city.getName()+" Tax",
												amount[taxType], adjamount[taxType], adjReasonCode[taxType], localPerc, taxType );
										allInvoiceLines.add( taxInvoiceLine );
									}
								}
								else {
									taxInvoiceLine = invLineAndIndex.getInvLineVarious();
									taxInvoiceLine.setInvoiceHeader(invoiceHeader);
									updateVirtualTaxInvoiceLine( taxInvoiceLine, amount[taxType], adjamount[taxType], adjReasonCode[taxType], localPerc );
									if( ( amount[taxType] == 0.0 )
										&&( adjamount[taxType] == 0.0 )
										&& ( adjReasonCode[taxType] == null ) ) {
										if( taxInvoiceLine.getDbFlag() == 'I' )
											taxInvoiceLine.setDbFlag( 'X' );	//Virtual Invoice as insert and then delete, it is set directly to Delete
									}

									allInvoiceLines.remove( invLineAndIndex.getIndexOf() );
									allInvoiceLines.add( invLineAndIndex.getIndexOf(), taxInvoiceLine );
								}
							}
						}

						CityCounty county = invoiceHeader.getCustomer().getCountyTaxAuthority();
						if( county != null ) {
							double localPerc = county.getActiveTaxRateValue( taxType, invoiceHeader.getInvoiceDate() );
							if( localPerc != 0.0 ){
								invLineAndIndex = getInvoiceLineOfTypeAndCode( allInvoiceLines, getInvoiceLineTypeTAX(), county.getTaxAuthorityCodeOrName(), taxType );
								if( invLineAndIndex == null ) {
									if( ( amount[taxType] != 0.0 ) ||
										( adjReasonCode[taxType] != null ) ) {
										taxInvoiceLine = createVirtualTaxInvoiceLine( invoiceHeader, county.getTaxAuthorityCodeOrName(), county.getName()+" Tax",
												amount[taxType], adjamount[taxType], adjReasonCode[taxType], localPerc, taxType );
										allInvoiceLines.add( taxInvoiceLine );
									}
								}
								else {
									taxInvoiceLine = invLineAndIndex.getInvLineVarious();
									taxInvoiceLine.setInvoiceHeader(invoiceHeader);
									updateVirtualTaxInvoiceLine( taxInvoiceLine, amount[taxType], adjamount[taxType], adjReasonCode[taxType], localPerc );
									if( ( amount[taxType] == 0.0 )
										&&( adjamount[taxType] == 0.0 )
										&& ( adjReasonCode[taxType] == null ) ) {
										if( taxInvoiceLine.getDbFlag() == 'I' )
											taxInvoiceLine.setDbFlag( 'X' );	//Virtual Invoice as insert and then delete, it is set directly to Delete
									}

									allInvoiceLines.remove( invLineAndIndex.getIndexOf() );
									allInvoiceLines.add( invLineAndIndex.getIndexOf(), taxInvoiceLine );
								}
							}
						}
				}
			}
			else {
				TaxGroup taxGroup = changedInvoiceLine.getTaxGroup();
				if( taxGroup != null ) {
					taxGroup = pdTaxGroup.getTaxGroupForCode( taxGroup.getCode(), changedInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID() );
				}
				int		taxType = 0;
				// Tax type 0, so getInvoiceLineOfTypeAndCode matches any tax type.
				invLineAndIndex = getInvoiceLineOfTypeAndCode( allInvoiceLines, getInvoiceLineTypeTAX(), taxGroup != null ? taxGroup.getCode() : null, taxType );
				//Calculate all line with same TaxGroup
				double amount = 0.0;
				double amountPerState = 0.0;		//That goes to tax group tax
				double adjamount = 0.0;
				double adjAmountPerState = 0.0;		//That goes to tax group tax
				ReasonCode adjReasonCode = null;
				boolean existsTaxGroupNotSuppressed = false;

				Iterator it = allInvoiceLines.iterator();
				while( it.hasNext() ) {
					InvoiceLine invoiceLine = (InvoiceLine)it.next();
					//Only extended lines with the same TaxGroup
					if( !isSameTaxGroupCode( changedInvoiceLine, invoiceLine ) )
						continue;

					amount = amount + invoiceLine.getAmount();

					boolean isSuppressPerTaxGroup = false;
						isSuppressPerTaxGroup = (suppressPerTaxGroup != null) && ( taxGroup != null ) && (suppressPerTaxGroup.contains( taxGroup ));
					if( !isSuppressPerTaxGroup ) {
						amountPerState = amountPerState + invoiceLine.getAmount();
						existsTaxGroupNotSuppressed = true;
					}

					if( invoiceLine.getAdjustmentReason() != null ) {
						adjamount = adjamount + invoiceLine.getAdjustmentAmount();
						adjAmountPerState = adjAmountPerState + (!isSuppressPerTaxGroup ? invoiceLine.getAdjustmentAmount() : 0.0 );
						adjReasonCode = invoiceLine.getAdjustmentReason();
					}
					else {
						adjamount = adjamount + invoiceLine.getAmount();
						adjAmountPerState = adjAmountPerState + (!isSuppressPerTaxGroup ? invoiceLine.getAmount() : 0.0 );
					}
				}

				// A new virtual tax line starts with amount 0 and the group's rate; only its
				// adjustment is computed at creation.
				if( invLineAndIndex == null ) {
					if( ( amountPerState != 0.0 ) ||
						( adjAmountPerState != 0.0 ) ) {
						taxInvoiceLine = createVirtualTaxInvoiceLine( invoiceHeader, taxGroup != null ? taxGroup.getCode() : null, taxGroup != null ? taxGroup.getDescription() : null,
								amountPerState, adjAmountPerState, adjReasonCode, taxGroup != null ? taxGroup.getActiveTaxRate(invoiceHeader.getInvoiceDate()) : null, taxType);
						allInvoiceLines.add( taxInvoiceLine );
					}
				}
				else {
					taxInvoiceLine = invLineAndIndex.getInvLineVarious();
					taxInvoiceLine.setInvoiceHeader(invoiceHeader);
					ReasonCode adjReasonCodeToUse = adjReasonCode;
					double taxRate = 0.0;
					if( !existsTaxGroupNotSuppressed ) {
						//All of the contributing lines are only empty/Line not extended or suppresed TaxGroup
						adjReasonCodeToUse = null;
					}
					else {
						taxRate = taxGroup != null ? taxGroup.getActiveTaxRate(invoiceHeader.getInvoiceDate()) : 0.0 ;
					}

					// An existing line gets amount = base × rate / 100. Example: base 500 at 21 %
					// gives 105.00.
					updateVirtualTaxInvoiceLine( taxInvoiceLine, amountPerState, adjamount, adjReasonCodeToUse, taxRate );
					if( ( amountPerState == 0.0 )
							&&( adjamount == 0.0 )
							&& ( adjReasonCode == null ) ) {
						if( taxInvoiceLine.getDbFlag() == 'I' ) {
							taxInvoiceLine.setDbFlag( 'X' );	//Virtual Invoice as insert and then delete, it is set directly to Delete
						}
					}

					allInvoiceLines.remove( invLineAndIndex.getIndexOf() );
					allInvoiceLines.add( invLineAndIndex.getIndexOf(), taxInvoiceLine );

					// An updated line is kept, overriding the removal mark.
					deleteTaxInvLine = false;
				}
			}

			if( deleteTaxInvLine ) {
				allInvoiceLines.remove( indexOfInvLineTax );
			}
		}
	}
	
	/**
	 * Matches only extended lines with a group code equal to the changed line's group code.
	 */
	private boolean isSameTaxGroupCode( InvoiceLine changedInvoiceLine, InvoiceLine invoiceLine ) {
		return ( invoiceLine.isExtend() ) &&
					( invoiceLine.getTaxGroup() != null ) &&
					( invoiceLine.getTaxGroup().getCode() != null ) &&
					( changedInvoiceLine.getTaxGroup() != null ) &&
					( invoiceLine.getTaxGroup().getCode().equals( changedInvoiceLine.getTaxGroup().getCode() ) );		
	}

	/**
	 * Matches by line type equality, exact code and, for taxType above 0, the tax type. Returns
	 * the first match with its index, or null.
	 */
	protected InvLineAndIndex getInvoiceLineOfTypeAndCode( List invoiceLines,
			InvoiceLineType invoiceLineType, String invoiceLineCode, int taxType ) {

		Iterator it = invoiceLines.iterator();

		int indexOfLine = 0;
		while( it.hasNext() ) {
			InvoiceLine crtInvoiceLine = (InvoiceLine)it.next();
			
			if( ( crtInvoiceLine.getInvoiceLineType().equals( invoiceLineType ) ) &&
					( crtInvoiceLine.getCode().equals( invoiceLineCode ) ) &&
					( taxType <= 0 || taxType == crtInvoiceLine.getTaxType() ) ) {
				return new InvLineAndIndex( crtInvoiceLine , indexOfLine );
			}
			indexOfLine ++;
		}
		return null;
	}

    /**
     * The base is the sum of extended header lines that carry the charge's code; the adjusted base
     * uses adjustment amounts where a reason exists. The amount is base × percentage / 100,
     * clamped to min and max only when it is not zero; the adjustment is clamped likewise when any
     * contributor had a reason. Stored lines are flagged 'U'.
     */
    protected void updateVirtualSpecialChargeInvoiceLine(InvoiceLineVarious invoiceLineSpecialCharge, SpecialCharge specialCharge, GenericSpecialChargePrice currentPrice) {

        InvoiceHeader invoiceHeader = invoiceLineSpecialCharge.getInvoiceHeader();
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        double overAmount = 0;
        double overAdjustmentAmount = 0;
        ReasonCode lastAdjReasonCode = null;
        Iterator itAllInvoiceLines = invoiceHeader.getInvoiceLines().iterator();
        while (itAllInvoiceLines.hasNext()) {
            InvoiceLine invLine = (InvoiceLine) itAllInvoiceLines.next();
            List<SpecialCharge> allSpecialChargesOfInvLine = invLine.getAllSpecialCharges();
            if (!invLine.isExtend()) {
                continue;
            }
            if (allSpecialChargesOfInvLine == null || allSpecialChargesOfInvLine.isEmpty()) {
                continue;
            }
            boolean foundCode = false;
            Iterator itSpecialChargeCodes = allSpecialChargesOfInvLine.iterator();
            while (!foundCode && itSpecialChargeCodes.hasNext()) {
                SpecialCharge crtSpecialCharge = (SpecialCharge) itSpecialChargeCodes.next();
                if (crtSpecialCharge.getCode().equals(specialCharge.getCode())) {
                    foundCode = true;
                }
            }
            if (foundCode) {
                overAmount += invLine.getAmount();
                if (invLine.getAdjustmentReason() != null) {
                    lastAdjReasonCode = invLine.getAdjustmentReason();
                    overAdjustmentAmount += invLine.getAdjustmentAmount();
                } else {
                    overAdjustmentAmount += invLine.getAmount();
                }
            }
        }
        double percentage = currentPrice != null ? currentPrice.getPercentage() : specialCharge.getActivePercentage(invoiceHeader.getInvoiceDate());
        // Example: lines of 400 and 100 carrying the charge at 3 % give 15.00; with a min of 20
        // the amount becomes 20.
        double amountOfSCLine = ABSNumberUtils.round(overAmount * percentage / 100.0, decimals);
        double amountAndAdjOfSCLine = ABSNumberUtils.round(overAdjustmentAmount * percentage / 100.0, decimals);
        invoiceLineSpecialCharge.setOverAmount(overAdjustmentAmount);
        // -999.0 marks a minimum or maximum amount that is not set
        if (amountOfSCLine != 0) {
            double spcMinAmount = currentPrice != null && currentPrice.getMinimumAmount() != -999.0 ? currentPrice.getMinimumAmount() : specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : -999.0;
            double spcMaxAmount = currentPrice != null && currentPrice.getMaximumAmount() != -999.0 ? currentPrice.getMaximumAmount() : specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : -999.0;
            if (amountOfSCLine < spcMinAmount && overAmount > 0 && spcMinAmount != -999.0) {
                amountOfSCLine = spcMinAmount;
            }
            if (amountOfSCLine > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount && spcMaxAmount != -999.0) {
                amountOfSCLine = spcMaxAmount;
            }
            invoiceLineSpecialCharge.setAmount(ABSNumberUtils.round(amountOfSCLine, decimals));
        } else {
            invoiceLineSpecialCharge.setAmount(0);
        }
        if (lastAdjReasonCode != null) {
            double spcMinAmount = currentPrice != null && currentPrice.getMinimumAmount() != -999.0 ? currentPrice.getMinimumAmount() : specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : -999.0;
            double spcMaxAmount = currentPrice != null && currentPrice.getMaximumAmount() != -999.0 ? currentPrice.getMaximumAmount() : specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : -999.0;
            if (amountAndAdjOfSCLine < spcMinAmount && overAmount > 0 && spcMinAmount != -999.0) {
                amountAndAdjOfSCLine = spcMinAmount;
            }
            if (amountAndAdjOfSCLine > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount && spcMaxAmount != -999.0) {
                amountAndAdjOfSCLine = spcMaxAmount;
            }
            invoiceLineSpecialCharge.setAdjustmentAmount(ABSNumberUtils.round(amountAndAdjOfSCLine, decimals));
            invoiceLineSpecialCharge.setAdjustmentReason(lastAdjReasonCode);
        } else {
            invoiceLineSpecialCharge.setAdjustmentAmount(0);
            invoiceLineSpecialCharge.setAdjustmentReason(null);
        }
        // Lines inserted in this session keep 'I'; others become 'U'.
        if (invoiceLineSpecialCharge.getDbFlag() != 'I') {
            invoiceLineSpecialCharge.setDbFlag('U');
        }
    }

    /**
     * Built through the full fill with the changed line's amount, adjustment and reason. The
     * amount is then reset to 0 while the computed adjustment stays, and the line is flagged 'I'
     * without a line number.
     */
    protected InvoiceLineVarious createVirtualSpecialChargeInvoiceLine(InvoiceHeader invoiceHeader, SpecialCharge specialCharge, InvoiceLine changedInvoiceLine, GenericSpecialChargePrice currentPrice) throws ServerArchipelException {
        InvoiceLineVarious invoiceLineSpecialCharge = new InvoiceLineVarious();
        fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpecialCharge, specialCharge, invoiceHeader, changedInvoiceLine.getAmount(), changedInvoiceLine.getAdjustmentAmount(), changedInvoiceLine.getAdjustmentReason(), currentPrice, false);
        invoiceLineSpecialCharge.setAmount(0);
        fillRelatedTaxGroup(invoiceLineSpecialCharge, specialCharge.getID());
        invoiceLineSpecialCharge.setDbFlag('I');
        return invoiceLineSpecialCharge;
    }

    /**
     * Starts with amount 0. With a reason, the over amount and adjustment come from the adjusted
     * base. Example: adjusted base 200 at 21 % gives an adjustment of 42.00.
     */
    public InvoiceLineVarious createVirtualTaxInvoiceLine(InvoiceHeader invoiceHeader,
                                                          String code,
                                                          String description,
                                                          double overAmount,
                                                          double overAdjustmentAmount,
                                                          ReasonCode adjReasonCode,
                                                          double percentage,
                                                          int taxType) throws ServerArchipelException {
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        InvoiceLineVarious invoiceLineTax = new InvoiceLineVarious();
        invoiceLineTax.fillDefaultValuesTaxGroup();
        invoiceLineTax.setInvoiceHeader(invoiceHeader);
        invoiceLineTax.setInvoiceLineType(getInvoiceLineTypeTAX());
        invoiceLineTax.setCode(code);
        invoiceLineTax.setDescription(description);
        invoiceLineTax.setOverAmount(overAmount);
        invoiceLineTax.setAmount(0);
        if (adjReasonCode != null) {
            invoiceLineTax.setOverAmount(overAdjustmentAmount);
            invoiceLineTax.setAdjustmentAmount(ABSNumberUtils.round(overAdjustmentAmount * percentage / 100.0, decimals));
            invoiceLineTax.setAdjustmentReason(adjReasonCode);
        }
        invoiceLineTax.setTurnoverGroup(null);
        invoiceLineTax.setPercentage(percentage);
        invoiceLineTax.setTaxType(taxType);
        invoiceLineTax.setDbFlag('I');
        invoiceLineTax.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
        return invoiceLineTax;
    }

    /**
     * Sets the amount from the base and rate, and the over amount and adjustment from the adjusted
     * base when there is a reason; without a reason the adjustment is cleared. Stored lines become
     * 'U'.
     */
    protected void updateVirtualTaxInvoiceLine(InvoiceLineVarious invoiceLineTax, double overAmount, double overAdjustmentAmount, ReasonCode adjReasonCode, double percentage) {
        int decimals = invoiceLineTax.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
        invoiceLineTax.setAmount(ABSNumberUtils.round(overAmount * percentage / 100.0, decimals));
        invoiceLineTax.setPercentage(percentage);
        if (adjReasonCode != null) {
            invoiceLineTax.setOverAmount(overAdjustmentAmount);
            invoiceLineTax.setAdjustmentAmount(ABSNumberUtils.round(overAdjustmentAmount * percentage / 100.0, decimals));
            invoiceLineTax.setAdjustmentReason(adjReasonCode);
        } else {
            invoiceLineTax.setOverAmount(overAmount);
            invoiceLineTax.setAdjustmentAmount(0);
            invoiceLineTax.setAdjustmentReason(null);
        }
        if (invoiceLineTax.getDbFlag() != 'I') {
            invoiceLineTax.setDbFlag('U');
        }
    }

    /**
     * The adjustment is max(minimum − adjusted sum, 0). Example: 100 − 130 gives 0.
     */
    private InvoiceLineVarious createVirtualMinAmountInvoiceLine(InvoiceHeader invoiceHeader, double minInvoiceAmountPerCustomer, double invoiceAmountsAndAdjSubjectToMinimum, ReasonCode adjReason) throws ServerArchipelException {
        InvoiceLineVarious invoiceLineSubjectToMinimum = new InvoiceLineVarious();
        invoiceLineSubjectToMinimum.fillDefaultValuesMinInvoiceAmount();
        invoiceLineSubjectToMinimum.setInvoiceHeader(invoiceHeader);
        invoiceLineSubjectToMinimum.setAmount(0);
        if (adjReason != null) {
            invoiceLineSubjectToMinimum.setAdjustmentReason(adjReason);
            invoiceLineSubjectToMinimum.setAdjustmentAmount(Math.max(minInvoiceAmountPerCustomer - invoiceAmountsAndAdjSubjectToMinimum, 0));
        }
        invoiceLineSubjectToMinimum.setInvoiceLineType(getInvoiceLineTypeMIN());
        invoiceLineSubjectToMinimum.setDbFlag('I');
        return invoiceLineSubjectToMinimum;
    }

    /**
     * Returns early when nothing is owed and the line is still empty.
     */
    private void updateVirtualMinAmountInvoiceLine(InvoiceLineVarious invoiceLineSubjectToMinimum, double minInvoiceAmountPerCustomer, double invoiceAmountsAndAdjSubjectToMinimum, ReasonCode adjReason) {
        double difference = minInvoiceAmountPerCustomer - invoiceAmountsAndAdjSubjectToMinimum;
        if (difference < 0) {
            difference = 0;
        }
        if (difference == 0 && invoiceLineSubjectToMinimum.getAdjustmentAmount() == 0 && invoiceLineSubjectToMinimum.getAmount() == 0) {
            return;
        }
        if (adjReason != null) {
            invoiceLineSubjectToMinimum.setAdjustmentReason(adjReason);
            invoiceLineSubjectToMinimum.setAdjustmentAmount(Math.max(minInvoiceAmountPerCustomer - invoiceAmountsAndAdjSubjectToMinimum, 0));
        } else {
            invoiceLineSubjectToMinimum.setAdjustmentReason(null);
            invoiceLineSubjectToMinimum.setAdjustmentAmount(0);
        }
        if (invoiceLineSubjectToMinimum.getDbFlag() != 'I') {
            invoiceLineSubjectToMinimum.setDbFlag('U');
        }
    }

    /**
     * Fills a line as the manual add paths do, without storing it, and then attaches its special
     * charges from getSpecialChargeCollection.
     */
    public InvoiceLine fillVirtualInvoiceLineManual(InvoiceLine invLine) throws ServerArchipelException {
        int type = invLine.getInvoiceLineType().getType();

        if (invLine instanceof InvoiceLineProduct) {
            if (type == 1 || type == 2 || type == 5 || type == 7 || type == 9 || type == 11) {
                fillManualPSFMInvoiceLineInfo((InvoiceLineProduct) invLine);
            } else if (type == 3 || type == 4) {
                fillManualWEIGHTInvoiceLineInfo((InvoiceLineProduct) invLine);
            }
        } else {
            // Special charge lines keep their code; other miscellaneous lines get a single space.
            if (type != 16) {
                ((InvoiceLineVarious) invLine).setCode(" ");
            }
            ((InvoiceLineVarious) invLine).setSubjectToMinimum(false);
            ((InvoiceLineVarious) invLine).setExtend(true);
            if (invLine.getInvoiceHeader() != null && invLine.getInvoiceHeader().getInvoiceBusinessUnit() != null) {
                invLine.setProcessingBusinessUnit(invLine.getInvoiceHeader().getInvoiceBusinessUnit());
            } else {
                invLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
            }
        }
        invLine.setAllSpecialCharges(getSpecialChargeCollection(invLine));
        return invLine;
    }

    protected TaxGroup getApplicableTaxGroup(int type, long parentID, long taxableCountryID, long customerID, int taxType, Date endDate) throws ServerArchipelException {
        return getApplicableTaxGroup(type, parentID, taxableCountryID, customerID, taxType, endDate, false);
    }

    /**
     * Outside US definitions, a customer group for type, parent, tax type and date comes first;
     * with onlyCustomerTax its result is returned even when it is null. Otherwise the group of the
     * taxable country is used.
     */
    protected TaxGroup getApplicableTaxGroup(int type, long parentID, long taxableCountryID, long customerID, int taxType, Date endDate, boolean onlyCustomerTax) throws ServerArchipelException {
        //Outside a US tax definition, look first for a tax group of the customer, tax type and date
        if (!isTaxDefinitionUS() && customerID > 0) {
            TaxGroup custTaxGroup = pdTaxGroup.getRelatedTaxGroupPerCustomer(type, parentID, customerID, taxType, endDate);
            if (custTaxGroup != null || onlyCustomerTax) {
                return custTaxGroup;
            }
        }
        //otherwise use the tax group of the taxable country
        return pdTaxGroup.getRelatedTaxGroup(type, parentID, taxableCountryID);
    }

    /**
     * Must run before tax lines check suppression, since suppressPerTaxGroup stays null until
     * then.
     */
    public void loadStatesTaxGroup(States states) throws ServerArchipelException {
        suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(states);
    }

    /**
     * Returns the data layer's result for the line.
     */
    public int getPurchaseOrder(InvoiceLine il) throws ServerArchipelException {
        return pdPurchaseOrderHeader.getPurchaseOrder(il);
    }

    /**
     * Replaces placeholders in a payment terms text: customer and debtor numbers, invoice date,
     * invoice date plus days, due date and invoice number. Missing values, printed as "null",
     * become '-'.
     */
    public String changePaymentTermsDescValues(String paymentTermsDescription, InvoiceHeader ih) {
        paymentTermsDescription = paymentTermsDescription.replace("[CUSTOMERNR]", String.valueOf(ih.getCustomer().getNumber()));

        paymentTermsDescription = paymentTermsDescription.replace("[DEBTORNR]", String.valueOf(ih.getDebtor().getNumber()));
        paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE]", String.valueOf(ih.getInvoiceDate()));

        //INVOICEDATE+?
        String noOfDays = "";
        int differenceOfDays = 0;
        // The day count is the text between the first '+' and the next ']'. Example:
        // [INVOICEDATE+30] becomes the shifted date followed by "(invoice date + 30)".
        // Integer.parseInt throws on non-numeric text.
        if (paymentTermsDescription.contains("INVOICEDATE+")) {
            noOfDays = paymentTermsDescription.substring(paymentTermsDescription.indexOf('+') + 1);
            noOfDays = noOfDays.substring(0, noOfDays.indexOf(']'));
            differenceOfDays = Integer.parseInt(noOfDays);
            paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE+" + noOfDays + "]", String.valueOf(String.valueOf(ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(), differenceOfDays)) + " (" + String.valueOf(ih.getInvoiceDate()) + " + " + noOfDays + ")"));
        }

        //DUEDATE
        paymentTermsDescription = paymentTermsDescription.replace("[DUEDATE]", String.valueOf(ih.getPaymentTermsDueDate()));

        //INVOICENR
        paymentTermsDescription = paymentTermsDescription.replace("]", "");
        // All closing brackets were removed just before, so the open tag "[INVOICENR" is replaced
        // and the new text brings its own brackets: "[number]" for positive numbers, otherwise
        // "[INV-NO]".
        if (ih.getInvoiceNumber() > 0) {
            paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[" + ih.getInvoiceNumber() + "]"));
        } else {
            paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[INV-NO]"));
        }
        // print "-" instead of "null" for missing values
        paymentTermsDescription = paymentTermsDescription.replace("null", "-");
        return paymentTermsDescription;
    }

    /**
     * Lazily loaded and cached; the other two line-type getters work the same way.
     */
    public InvoiceLineType getInvoiceLineTypeSC() throws ServerArchipelException {
        if (invoiceLineTypeSC == null) {
            invoiceLineTypeSC = pdInvoiceLineType.getInvoiceLineTypeForType(16);
        }
        return invoiceLineTypeSC;
    }

    public InvoiceLineType getInvoiceLineTypeTAX() throws ServerArchipelException {
        if (invoiceLineTypeTAX == null) {
            invoiceLineTypeTAX = pdInvoiceLineType.getInvoiceLineTypeForType(18);
        }
        return invoiceLineTypeTAX;
    }

    public InvoiceLineType getInvoiceLineTypeMIN() throws ServerArchipelException {
        if (invoiceLineTypeMIN == null) {
            invoiceLineTypeMIN = pdInvoiceLineType.getInvoiceLineTypeForType(17);
        }
        return invoiceLineTypeMIN;
    }

    /**
     * Null means the type has no sequence for the plant; the Read flag keeps that null cached.
     */
    public Integer getSeqSpecialCharges() throws ServerArchipelException {
        if (!seqSpecialChargesRead) {
            seqSpecialCharges = pdPlantInvoiceLineType.getPlantInvoiceLineTypeSequence(16);
            seqSpecialChargesRead = true;
        }
        return seqSpecialCharges;
    }

    public Integer getSeqMinimumAmount() throws ServerArchipelException {
        if (!seqMinimumAmountRead) {
            seqMinimumAmount = pdPlantInvoiceLineType.getPlantInvoiceLineTypeSequence(17);
            seqMinimumAmountRead = true;
        }
        return seqMinimumAmount;
    }

    public Integer getSeqTaxes() throws ServerArchipelException {
        if (!seqTaxesRead) {
            seqTaxes = pdPlantInvoiceLineType.getPlantInvoiceLineTypeSequence(18);
            seqTaxesRead = true;
        }
        return seqTaxes;
    }

    /**
     * Loaded once; under US definitions it stays null.
     */
    public Country getTaxCountry() throws ServerArchipelException {
        if (!taxCountryRead) {
            if (!isTaxDefinitionUS()) {
                taxCountry = pdCountry.getTaxableCountry();
            }
            taxCountryRead = true;
        }
        return taxCountry;
    } //currency of the transaction country (invoice date) of the customer's debtor 


  /**
   * For the header currency, the rate date is recomputed from the invoice date and
   * exchangeRateDateDetermination; otherwise the caller's date is used. Type 1, and type 2 with
   * another currency, set the currency and round the EU amounts by collection type; other cases
   * copy the header rounding amount. The rate date is only written on create.
   */
  protected void createOrUpdateInvoiceHeaderCurrency(InvoiceHeader ih, boolean create, Currency currency
      , int invoiceCurrencyType, boolean sameCurrency, Date exchangeRateDate, double exchangeRate, InvoiceHeaderCurrency ihc) throws ServerArchipelException {
    exchangeRateDate = sameCurrency ? (exchangeRateDateDetermination == 0 ? ih.getInvoiceDate() : ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(), -1))
        : exchangeRateDate;

    ihc.setExchangeRate(exchangeRate);
    if (invoiceCurrencyType == 1 || (invoiceCurrencyType == 2 && !sameCurrency)) {
      ihc.setCurrency(currency);
      ihc.roundEUAmounts(ih.getRealCollectionType());
    } else {
      ihc.setRoundingAmount(ih.getRoundingAmount());
    }
    if (create) {
      ihc.setExchangeRateDate(exchangeRateDate);
      pdInvoiceHeaderCurrency.create(ihc);
    } else
      pdInvoiceHeaderCurrency.store(ihc);
  }

  /**
   * Converts the over amount and amount by the currency's exchange rate unless it is the same
   * currency. Special charge lines (type ID 16) with a price convert the price too, and then the
   * amount becomes rounded price × quantity. An update that finds no record creates one. Example:
   * amount 100 at rate 1.1 with 2 decimals gives 110.00.
   */
  protected InvoiceLineVariousCurrency createOrUpdateInvoiceLineVariousCurrency(InvoiceLineVarious invLine, boolean create
      , Currency currency, int invoiceCurrencyType, boolean sameCurrency) throws ServerArchipelException {
    double exchangeRate = currency.getExchangeRate();

    InvoiceLineVariousCurrency ilvc = new InvoiceLineVariousCurrency(invLine.getID());

    ilvc.setCurrency(currency);
    ilvc.setInvoiceCurrencyType(invoiceCurrencyType);

    if (!create) {
      if (!pdInvoiceLineVariousCurrency.loadIfExists(ilvc))
        create = true;
    }

    ilvc.setOverAmount(invLine.getOverAmount() * (sameCurrency ? 1 : exchangeRate));
    ilvc.setVatAmount(invLine.getAmount() * (sameCurrency ? 1 : exchangeRate));
    if (invLine.getInvoiceLineType().getID() == 16L && invLine.getPrice() != -999.0) {
      ilvc.setPrice(invLine.getPrice() * (sameCurrency ? 1 : exchangeRate));
    }
    if (!sameCurrency) {
      ilvc.setOverAmount(ABSNumberUtils.round(ilvc.getOverAmount(), currency.getInvoiceAmountDecimals()));
      ilvc.setVatAmount(ABSNumberUtils.round(ilvc.getVatAmount(), currency.getInvoiceAmountDecimals()));
      if (invLine.getInvoiceLineType().getID() == 16L && invLine.getPrice() != -999.0) {
        ilvc.setPrice(ABSNumberUtils.round(ilvc.getPrice(), currency.getDecimals()));
        if (invLine.getBilledQty() != 0 && invLine.getPrice() != 0)
          ilvc.setVatAmount(ABSNumberUtils.round(ilvc.getPrice() * invLine.getBilledQty(), currency.getInvoiceAmountDecimals()));
      }
    }

    if (create)
      pdInvoiceLineVariousCurrency.create(ilvc);
    else
      pdInvoiceLineVariousCurrency.store(ilvc);
    return ilvc;
  }


  /**
   * Other lines keep price and amount in the same currency. Otherwise the price is converted and
   * rounded to the currency's price decimals, and the amount is converted price ÷ price factor ×
   * quantity × (100 − discount %) / 100. Example: price 10, rate 1.2, factor 1, quantity 5 and 10
   * % discount give 12 × 5 × 0.9 = 54.00.
   */
  protected InvoiceLineCurrency createOrUpdateInvoiceLineCurrency(InvoiceLine invLine, boolean create, Currency currency
      , int invoiceCurrencyType, boolean sameCurrency) throws ServerArchipelException {
    double exchangeRate = currency.getExchangeRate();

    InvoiceLineCurrency ilc = new InvoiceLineCurrency(invLine.getID());

    ilc.setCurrency(currency);
    ilc.setInvoiceCurrencyType(invoiceCurrencyType);
    ilc.setRepairPricePerMinute(invLine.getRepairPricePerMinute() * (sameCurrency ? 1 : exchangeRate));

    if (sameCurrency) {
      if (invLine.getPrice() != -999.0)
        ilc.setPrice(invLine.getPrice());
      ilc.setAmount(invLine.getAmount());
    } else {
      if (invLine.getPrice() != -999.0)
        ilc.setPrice(ABSNumberUtils.round(invLine.getPrice() * exchangeRate, currency.getDecimals()));
      int priceFactor = 1;
      if (invLine instanceof InvoiceLineProduct)
        priceFactor = ((InvoiceLineProduct) invLine).getPriceFactor();
      if (invLine.getBilledQty() != 0 && invLine.getPrice() != 0)
        ilc.setAmount(ABSNumberUtils.round((ilc.getPrice() / priceFactor) * invLine.getBilledQty() * ((100.0 - invLine.getDiscountPercentage()) / 100.0),
            currency.getInvoiceAmountDecimals()));
      else
        ilc.setAmount(ABSNumberUtils.round(invLine.getAmount() * exchangeRate, currency.getInvoiceAmountDecimals()));
    }
    if (create)
      pdInvoiceLineCurrency.create(ilc);
    else
      pdInvoiceLineCurrency.store(ilc);

    return ilc;
  }

  /**
   * For each non-null currency slot, the rate is 1 for the header currency; on create it is the
   * currency's rate or the table rate at the rate date, on update the stored rate. Every line's
   * currency record is written, and the converted totals are summed into the header currency
   * record.
   */
  protected void createOrUpdateInvoiceHeaderCurrencyWithLines(InvoiceHeader invoiceHeader, boolean create) throws ServerArchipelException {
    ArrayList<Currency> currencies = new ArrayList<Currency>();
    currencies.add(invoiceHeader.getCurrency());
    currencies.add(customerInvoiceCurrency);
    currencies.add(plantCountryCurrency);

    double exchangeRate;
    Date exchangeRateDate = exchangeRateDateDetermination == 0 ? invoiceHeader.getInvoiceDate() : ABSDateUtils.getDatePlusDays(invoiceHeader.getInvoiceDate(), -1);

    // index in the list is the invoice currency type
    for (int i = 0; i <= 2; i++) {
      Currency currency = currencies.get(i);
      if (currency != null) {
        exchangeRate = 1.0;
        double amount = 0, amountWithoutTax, amountUnderuse;
        amount = amountWithoutTax = amountUnderuse = 0.0;
        boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
        InvoiceHeaderCurrency ihc = new InvoiceHeaderCurrency(invoiceHeader.getID());
        ihc.setCurrency(currency);
        ihc.setInvoiceCurrencyType(i);
        if (create) {
          if (!sameCurrency) {
            if (exchangeRateDetermination == 0) { //use rate defined in currency
              exchangeRate = currency.getExchangeRate(); //get current exchange rate for the currency 
            } else { //use rate defined in currency exchange rate
              // The table returns the rate at index 0 and its date at index 1; an empty result
              // keeps rate 1 and the computed date.
              ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(invoiceHeader.getCurrency().getID(), currency.getID(),
                  exchangeRateDate);
              if (!exchangeRateValues.isEmpty()) {
                exchangeRate = (Double) exchangeRateValues.get(0);
                currency.setExchangeRate(exchangeRate); //store current exchangeRate
                exchangeRateDate = (Date) exchangeRateValues.get(1);
              }
            }
          }
        } else {
          pdInvoiceHeaderCurrency.load(ihc);
          exchangeRate = ihc.getExchangeRate();
          currency.setExchangeRate(exchangeRate); //store old exchangeRate   
        }

        Iterator itInvLines = invoiceHeader.getInvoiceLines().iterator();
        while (itInvLines.hasNext()) {
          InvoiceLine invLine = (InvoiceLine) itInvLines.next();
          // Tax (18) and special charge (16) lines use the various-currency records. The excl-VAT
          // total counts special charges but not tax lines.
          if (invLine.getInvoiceLineType().getID() != 18L && invLine.getInvoiceLineType().getID() != 16L) {
            InvoiceLineCurrency ilc = this.createOrUpdateInvoiceLineCurrency(invLine, create, currency, i, sameCurrency);
            if (invLine.isExtend())
              amount += ilc.getAmount();
            // Lines of type ID 9 add to the excl-VAT total only when extended; other lines do so
            // whether extended or not.
            if (invLine.getInvoiceLineType().getID() != 9L || invLine.isExtend())
              amountWithoutTax += ilc.getAmount();
          } else {
            InvoiceLineVariousCurrency ilvc = this.createOrUpdateInvoiceLineVariousCurrency((InvoiceLineVarious) invLine, create, currency, i, sameCurrency);
            if (invLine.isExtend()) {
              amount += ilvc.getVatAmount();
              if (invLine.getInvoiceLineType().getID() == 16L)
                amountWithoutTax += ilvc.getVatAmount();
            }
          }
        }

        // A header that is its own parent uses its excl-VAT total times the rate instead, added to
        // the total amount.
        if (invoiceHeader.getParentInvoiceHeaderID() == invoiceHeader.getID()) {
          amountWithoutTax = invoiceHeader.getTotalAmountExclVAT() * exchangeRate;
          amount += amountWithoutTax;
        }
        amountWithoutTax = ABSNumberUtils.round(amountWithoutTax, currency.getInvoiceAmountDecimals());
        amount = ABSNumberUtils.round(amount, currency.getInvoiceAmountDecimals());
        amountUnderuse = ABSNumberUtils.round(amountUnderuse, currency.getInvoiceAmountDecimals());
        // For the header currency the header's own totals are copied; the underuse amount of other
        // currencies stays 0.
        ihc.setPreBillAmount(sameCurrency ? invoiceHeader.getPreBilledAmount() : amount);
        ihc.setPayThisAmount(sameCurrency ? invoiceHeader.getPayThisAmount() : amount);
        ihc.setTotalAmountExclVAT(sameCurrency ? invoiceHeader.getTotalAmountExclVAT() : amountWithoutTax);
        ihc.setUnderUseAmount(sameCurrency ? invoiceHeader.getUnderUseAmount() : amountUnderuse);

        this.createOrUpdateInvoiceHeaderCurrency(invoiceHeader, create, currency, i, currency.equals(invoiceHeader.getCurrency()), exchangeRateDate, exchangeRate, ihc);
      }
    }
  }

  public Currency getPlantCountryCurrency() {
    return plantCountryCurrency;
  }

  public void setPlantCountryCurrency(Currency plantCountryCurrency) {
    this.plantCountryCurrency = plantCountryCurrency;
  }

  public Currency getCustomerInvoiceCurrency() {
    return customerInvoiceCurrency;
  }

  public void setCustomerInvoiceCurrency(Currency customerInvoiceCurrency) {
    this.customerInvoiceCurrency = customerInvoiceCurrency;
  }

  public GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge, Customer customer, Date date, boolean searchPriorTo)
      throws ServerArchipelException {
    return Main.getBean(PricesPDHelper.class).findCustomerSpecialChargePrice(specialCharge, customer, date, searchPriorTo);
  }

  /**
   * Rebuilds the per-line tax records of a consolidated invoice line under the same preconditions
   * as the tax lines. US headers need a state and look the group up in the customer's country;
   * others use the debtor's country.
   */
  public void createOrUpdateInvoiceLineTaxForConsolidatedInv(InvoiceLine invoiceLine) throws ServerArchipelException {
    if (!this.isTaxInvoiceLineTypeDefinedForPlant())
      return;

    // reset the taxCountry for the debtor of customer who belong to invoice line
    this.refreshTaxableCountry(invoiceLine.getInvoiceHeader().getCustomer().getID());

    //customer must be taxable
    if (!(invoiceLine.getInvoiceHeader().getCustomer().isTaxable() && invoiceLine.getTaxGroup() != null && this.taxableCountry != null && invoiceLine.isExtend()))
      return;

    // build tax table on invoice line
    InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
    String taxGroupCode = null;
    if (invoiceLine.getTaxGroup() != null)
      taxGroupCode = invoiceLine.getTaxGroup().getCode();
    TaxGroup taxGroup;
    if (this.isTaxDefinitionUS()) {
      States states = invoiceHeader.getInvoiceHeaderUS().getTaxStates();
      if (states == null)
        return;

      taxGroup = this.pdTaxGroup.getTaxGroupForCode(taxGroupCode, invoiceHeader.getCustomer().getCountry().getID());
      this.createOrUpdateTaxesPerInvoiceLine(invoiceLine, invoiceHeader, taxGroup);
    } else {
      taxGroup = this.pdTaxGroup.getTaxGroupForCode(taxGroupCode, invoiceHeader.getCustomer().getDebtor().getCountry().getID());
      this.createOrUpdateTaxesPerInvoiceLine(invoiceLine, invoiceHeader, taxGroup);
    }
  }

  public Country getTaxableCountry() {
    return taxableCountry;
  }

  /**
   * Description for an invoice line type, falling back to the plant language
   * 
   * @throws ServerArchipelException
   */
  protected String getInvLineDescription(int invLineType, long customerLanguageID, long plantLanguageID) throws ServerArchipelException {
    // An empty description in the customer language falls back to the plant language.
    String lineTypeDescription = this.pdInvoiceLineType.getDescriptionByType(invLineType, customerLanguageID);
    if ("".equals(lineTypeDescription))
      lineTypeDescription = this.pdInvoiceLineType.getDescriptionByType(invLineType, plantLanguageID);
    return lineTypeDescription;
  }

}
