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

/**
 * Prototype scope gives each injection its own instance. The cached settings and the ranges are
 * per-instance state and must not be shared across invoices.
 */
@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@SuppressWarnings("unchecked")
public class InvoiceManualMaintenance implements MethodObject
{

  //	primary data layer classes for related descendants
  private PDCustomer pdCustomer;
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
   * These are line-number bands per line type, filled by refreshDBInfoForManualIH. A value of 0..0
   * means the band is not assigned.
   */
  private int minRange_SC = 0, maxRange_SC = 0, minRange_MA = 0, maxRange_MA = 0, minRange_TA = 0, maxRange_TA = 0;
  private Country taxableCountry;

  //	-------------------------------------
  protected boolean useLegalNameBillTo = true, useLegalNameDelTo = true, hasContractPO;
  protected boolean hasChargeSpecialSize;
  private InvoiceLineType invoiceLineTypeSC = null;
  private InvoiceLineType invoiceLineTypeTAX = null;
  private InvoiceLineType invoiceLineTypeMIN = null;
  private Integer seqSpecialCharges = null;
  /**
   * Each Read flag marks its lazy lookup as done, so a null result is cached instead of being
   * queried again.
   */
  private boolean seqSpecialChargesRead = false;
  private Integer seqMinimumAmount = null;
  private boolean seqMinimumAmountRead = false;
  private Integer seqTaxes = null;
  private boolean seqTaxesRead = false;
  private Country taxCountry = null;
  private boolean taxCountryRead = false;
  protected SpecialCharge spChargeAppliedToSpChargeInvLine = null;
  private List suppressPerTaxGroup;
  private Boolean isTaxDefUS = null;

  protected boolean zeroLines;
  private int roundTotalAmntInvoice;
  protected boolean hasInvoiceCurrency;
  protected int exchangeRateDetermination;
  protected int exchangeRateDateDetermination;
  protected int sizeSpecialChargeOptions;
  public static final String EMPTY_STRING = "";
  private Currency plantCountryCurrency = null;
  private Currency customerInvoiceCurrency = null;
  private boolean hasInvoiceLineTax = false;
  private boolean hasVertexTax = false;

  private AppServerCache appServerCache;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  @PostConstruct
  public void postConstruct() throws ServerArchipelException
  {
    try
    {
      // Both flags start true at field level but are forced false here, so they only become true
      // when a business unit supplies the settings.
      useLegalNameBillTo = false;
      useLegalNameDelTo = false;
      if (session.getCurrentBusinessUnit() != null)
      {
        useLegalNameBillTo = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USELEGALNAMEBILLTO");
        useLegalNameDelTo = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USELEGALNAMEDELTO");
      }
      // Lines with a zero amount are allowed unless the setting equals 3. This call is outside the
      // business-unit null check above, so a missing unit reaches the catch.
      zeroLines = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ZEROAMOUNTINVOICELINES") != 3;
      roundTotalAmntInvoice = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROUNDTOTALINVOICEAMNT");
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle((ex));
    }

    // Module flags are read outside the try blocks, so they are still set when a setting lookup
    // above fails.
    hasContractPO = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);
    hasInvoiceCurrency = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY);
    hasChargeSpecialSize = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
    hasInvoiceLineTax = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICELINETAX);
    hasVertexTax = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);

    try
    {
      exchangeRateDetermination = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXCHANGERATEDETERMINATION");
      exchangeRateDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXCHRATEDATEDETERMINATION");
      sizeSpecialChargeOptions = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "SIZESPECIALCHARGEOPTIONS");
    }
    catch (Exception ex)
    {
      // A failure here is only logged, and the three values stay at 0.
      ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
    }
  }

  public void refreshTaxableCountry() throws ServerArchipelException
  {
    refreshTaxableCountry(-1);
  }

  public void refreshTaxableCountry(long cust_id) throws ServerArchipelException
  {
    try
    {
      // The taxable country is only refreshed in US tax mode. A cust_id of -1 means no customer,
      // so the plant-wide taxable country is used.
      if (isTaxDefinitionUS())
      {
        if (cust_id > -1)
        {
          taxableCountry = (Country) pdCountry.getTaxableCountryOfCustomer(cust_id);
        }
        else
        {
          taxableCountry = (Country) pdCountry.getTaxableCountry();
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle((ex));
    }
  }

  public boolean isSettlementActive()
  {
    // During conversion, settlement is always reported as inactive, and the setting is not read.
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

  public boolean isTaxDefinitionUS()
  {
    // This is computed once per instance and cached. In conversion mode, or when the setting is
    // missing, the result is false.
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

  public void refreshDBInfoForManualIH() throws ServerArchipelException
  {
    refreshDBInfoForManualIH(-1);
  }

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
    // All ranges are reset on every refresh, so a previous customer's ranges never survive into
    // this call.
    minRange_SC = 0;
    maxRange_SC = 0;
    minRange_MA = 0;
    maxRange_MA = 0;
    minRange_TA = 0;
    maxRange_TA = 0;
//	3. initialize for spcharge PC
    try
    {
      // In US tax mode the taxable country comes from the customer, and only when a customer id is
      // given. Otherwise the previous taxableCountry is kept. Outside US mode, the cached tax
      // country is used.
      if (isTaxDefinitionUS())
      {
        if (customer_id > -1)
        {
          taxableCountry = (Country) pdCountry.getTaxableCountryOfCustomer(customer_id);
        }
      }
      else
      {
        taxableCountry = getTaxCountry();
      }

      // The plant's country and language are loaded only when one of them is missing, so later
      // code can rely on both being set.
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
        if (customer_id > -1)
        {
          t_blFound = false;
          iter = t_alSCharges.iterator();
          // This stops at the first charge the customer has. Order of the loaded list decides
          // which one is applied. If none matches, spChargeAppliedToSpChargeInvLine keeps its
          // earlier value.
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
          // With no customer (-1), the first non-fixed special charge of line type 16 is taken as
          // it comes.
          spChargeAppliedToSpChargeInvLine = (SpecialCharge) t_alSCharges.get(0);
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle((ex));
      // On a failure in tax or charge setup, this returns before the ranges are computed, leaving
      // them all at 0.
      return;
    }

//	4. initialize for taxes LT
    spTaxes = getSeqTaxes();
    // Taxes always take 9500-9999, above both charge ranges, so tax lines are numbered after the
    // charges they may depend on.
    if (spTaxes != null)
    {
      minRange_TA = 9500;
      maxRange_TA = 9999;
    }
//	5. initialize for spcharges LT and minimum amount LT
    spCharges = getSeqSpecialCharges();
    spMinAmnt = getSeqMinimumAmount();
    // The two ranges are only assigned when both sequences exist. If either one is missing, both
    // SC and MA stay at 0..0.
    if (spCharges != null && spMinAmnt != null)
    {
      iSeqSC = spCharges.intValue();
      iSeqMA = spMinAmnt.intValue();
      // Whichever of special charges and minimum amount has the lower sequence gets the 8000-8999
      // range, and the other gets 9000-9499. This way line numbers sort in the order the charges
      // are applied. On equal sequences, special charges come first.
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


  public int getNextLineNumber(long invoiceHeaderID, int type) throws ServerArchipelException
  {
    // 16 = special charges, 17 = minimum amount, 18 = taxes
    if (type == 16)
    {
      // Type 16 (special charges) draws from the range that refreshDBInfoForManualIH set. While
      // that method has not run, or has found no sequences, the range is 0..0.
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
      // Ordinary lines live below 8000. Special charges, minimum amount and taxes use the
      // 8000-9999 band, so regular lines never collide with them.
      return pdInvoiceLine.getMaxLineNumber(invoiceHeaderID, 0, 8000);
    }
  }

  public void fillManualInvoiceHeaderInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException
  {
    fillManualInvoiceHeaderInfo(invoiceHeader, null);
  }

}
