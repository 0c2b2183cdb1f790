package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.dal.billing.PDInvoiceHeaderCurrency;
import obvatia.dal.billing.PDInvoiceLineCurrency;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDInvoiceLineVariousCurrency;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InvoiceManualMaintenance implements MethodObject {
  private PDTaxGroup pdTaxGroup;
  private PDInvoiceLineType pdInvoiceLineType;
  protected PDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
  protected PDInvoiceLineVariousCurrency pdInvoiceLineVariousCurrency;
  protected PDInvoiceLineCurrency pdInvoiceLineCurrency;
  protected PDCurrencyExchangeRate pdCurrencyExchangeRate;
  private Country taxableCountry; // country for which invoice header is taxable
  protected int exchangeRateDetermination; //0 -  use the rate defined on the currency
  //1 -  use the rate defined on the exchange rate table
  protected int exchangeRateDateDetermination; //0 - the invoice date
  //1 - the day before the invoice date
  private Currency plantCountryCurrency = null; //currency of the transaction country (invoice date) of the plant
  private Currency customerInvoiceCurrency = null; //currency of the transaction country (invoice date) of the customer's debtor 


  protected void createOrUpdateInvoiceHeaderCurrency(InvoiceHeader ih, boolean create, Currency currency
      , int invoiceCurrencyType, boolean sameCurrency, Date exchangeRateDate, double exchangeRate, InvoiceHeaderCurrency ihc) throws ServerArchipelException {
    // For the header currency itself, the rate date is recomputed from the invoice date rather
    // than taken from the caller, so a rate lookup never moves it.
    exchangeRateDate = sameCurrency ? (exchangeRateDateDetermination == 0 ? ih.getInvoiceDate() : ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(), -1))
        : exchangeRateDate;

    ihc.setExchangeRate(exchangeRate);
    // Type 1 is always converted and rounded; type 2 only when it differs from the header
    // currency. Otherwise the header's own rounding amount is copied over.
    if (invoiceCurrencyType == 1 || (invoiceCurrencyType == 2 && !sameCurrency)) {
      ihc.setCurrency(currency);
      ihc.roundEUAmounts(ih.getRealCollectionType());
    } else {
      ihc.setRoundingAmount(ih.getRoundingAmount());
    }
    // The exchange rate date is written only on create; on update the stored date stays as first
    // recorded.
    if (create) {
      ihc.setExchangeRateDate(exchangeRateDate);
      pdInvoiceHeaderCurrency.create(ihc);
    } else
      pdInvoiceHeaderCurrency.store(ihc);
  }

  protected InvoiceLineVariousCurrency createOrUpdateInvoiceLineVariousCurrency(InvoiceLineVarious invLine, boolean create
      , Currency currency, int invoiceCurrencyType, boolean sameCurrency) throws ServerArchipelException {
    double exchangeRate = currency.getExchangeRate();

    InvoiceLineVariousCurrency ilvc = new InvoiceLineVariousCurrency(invLine.getID());

    ilvc.setCurrency(currency);
    ilvc.setInvoiceCurrencyType(invoiceCurrencyType);

    // An update with no existing record falls back to create, so a line added after the header was
    // first converted still gets a record.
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
        // Prices round to currency decimals, amounts to invoice amount decimals; the two can
        // differ.
        ilvc.setPrice(ABSNumberUtils.round(ilvc.getPrice(), currency.getDecimals()));
        // For type 16, the VAT amount is recomputed from the rounded price times quantity,
        // replacing the directly converted amount.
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


  protected InvoiceLineCurrency createOrUpdateInvoiceLineCurrency(InvoiceLine invLine, boolean create, Currency currency
      , int invoiceCurrencyType, boolean sameCurrency) throws ServerArchipelException {
    double exchangeRate = currency.getExchangeRate();

    InvoiceLineCurrency ilc = new InvoiceLineCurrency(invLine.getID());

    ilc.setCurrency(currency);
    ilc.setInvoiceCurrencyType(invoiceCurrencyType);
    ilc.setRepairPricePerMinute(invLine.getRepairPricePerMinute() * (sameCurrency ? 1 : exchangeRate));

    if (sameCurrency) {
      // -999.0 marks a line with no price; the price is then left unset.
      if (invLine.getPrice() != -999.0)
        ilc.setPrice(invLine.getPrice());
      ilc.setAmount(invLine.getAmount());
    } else {
      if (invLine.getPrice() != -999.0)
        ilc.setPrice(ABSNumberUtils.round(invLine.getPrice() * exchangeRate, currency.getDecimals()));
      // A product line's price is per priceFactor units, so it is divided before multiplying by
      // the billed quantity.
      int priceFactor = 1;
      if (invLine instanceof InvoiceLineProduct)
        priceFactor = ((InvoiceLineProduct) invLine).getPriceFactor();
      // With a quantity and price, the amount is rebuilt from the rounded converted price so it
      // matches the printed price. Example: price 10.00 at rate 1.1 gives 11.00; with factor 1,
      // qty 3 and 10% discount, 11.00 * 3 * 0.9 = 29.70. Otherwise the stored amount is converted
      // directly.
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
        // Reset per currency so a rate from the previous loop pass never leaks into this one.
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
              // The lookup returns the rate at index 0 and its effective date at index 1. When no
              // rate is found, the rate stays 1.0 and the date stays as derived from the invoice
              // date.
              ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(invoiceHeader.getCurrency().getID(), currency.getID(),
                  exchangeRateDate);
              if (!exchangeRateValues.isEmpty()) {
                exchangeRate = (Double) exchangeRateValues.get(0);
                // The rate is stored on the currency because the line methods read it from
                // currency.getExchangeRate(), not from this local value.
                currency.setExchangeRate(exchangeRate); //store current exchangeRate
                exchangeRateDate = (Date) exchangeRateValues.get(1);
              }
            }
          }
        } else {
          // On update the rate saved at creation is reused, so line amounts are recomputed at the
          // original rate, not the current one.
          pdInvoiceHeaderCurrency.load(ihc);
          exchangeRate = ihc.getExchangeRate();
          currency.setExchangeRate(exchangeRate); //store old exchangeRate   
        }

        Iterator itInvLines = invoiceHeader.getInvoiceLines().iterator();
        while (itInvLines.hasNext()) {
          InvoiceLine invLine = (InvoiceLine) itInvLines.next();
          // Line types 16 and 18 carry the various-currency record; all others use the plain
          // line-currency record.
          if (invLine.getInvoiceLineType().getID() != 18L && invLine.getInvoiceLineType().getID() != 16L) {
            InvoiceLineCurrency ilc = this.createOrUpdateInvoiceLineCurrency(invLine, create, currency, i, sameCurrency);
            if (invLine.isExtend())
              amount += ilc.getAmount();
            // Type 9 lines add to the excluding-tax total only when extended, while every other
            // type adds to it whether extended or not.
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

        // A header whose parent ID is its own ID takes its excluding-VAT total from the header
        // itself, converted at the header rate, and adds it to the gross amount on top of any line
        // sums.
        if (invoiceHeader.getParentInvoiceHeaderID() == invoiceHeader.getID()) {
          amountWithoutTax = invoiceHeader.getTotalAmountExclVAT() * exchangeRate;
          amount += amountWithoutTax;
        }
        amountWithoutTax = ABSNumberUtils.round(amountWithoutTax, currency.getInvoiceAmountDecimals());
        amount = ABSNumberUtils.round(amount, currency.getInvoiceAmountDecimals());
        amountUnderuse = ABSNumberUtils.round(amountUnderuse, currency.getInvoiceAmountDecimals());
        // For the header currency the stored header amounts are copied unchanged, so rounding of
        // summed lines cannot make them drift.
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

  public void createOrUpdateInvoiceLineTaxForConsolidatedInv(InvoiceLine invoiceLine) throws ServerArchipelException {
    // Nothing is done unless the plant defines a tax invoice line type.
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
    // US tax groups are looked up by the customer's country and need tax states on the US header;
    // otherwise the debtor's country is used.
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
    String lineTypeDescription = this.pdInvoiceLineType.getDescriptionByType(invLineType, customerLanguageID);
    // An empty description for the customer language falls back to the plant language; that result
    // is returned as is, even if empty.
    if ("".equals(lineTypeDescription))
      lineTypeDescription = this.pdInvoiceLineType.getDescriptionByType(invLineType, plantLanguageID);
    return lineTypeDescription;
  }

}
