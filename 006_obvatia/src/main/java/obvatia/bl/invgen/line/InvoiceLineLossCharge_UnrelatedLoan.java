package obvatia.bl.invgen.line;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSDouble;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InvoiceLineLossCharge_UnrelatedLoan extends AbstractInvoiceLineGenerator {


    /**
     * Supplies the unrelated loans that are due for loss charges for a customer on a given date.
     */
    private PDUnrelatedLoan pdUnrelatedLoan;





    /**
     * The first argument, 9, is the line type checked at the start of doGenerateDirectLines and
     * given to each line created.
     */
    InvoiceLineLossCharge_UnrelatedLoan() {
        super(9, 1);
    }

    @Override
    public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {

        // Without a configured line type 9 there is nothing to bill, so the method returns before
        // any loans are loaded.
        if (!isInvoiceLineTypeDefined(9))
            return;
        
        // check if billing of unrelated loan costs is necessary
        if (!settingsAndModules.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)
                || (invoiceHeader.getCustomer().getCustomerExtraInfo() == null) || invoiceHeader.getCustomer().getCustomerExtraInfo().isMerchandiseBuyoutCharge()) {
            // Billing goes ahead when the buyout charge module is absent, when the customer has no
            // extra info, or when that extra info enables merchandise buyout charges.
            Customer customer = invoiceHeader.getCustomer();
            // A null or empty result skips the whole loop and adds no lines.
            ArrayList unrelatedLoans = pdUnrelatedLoan.getCollectionForLossCharges(customer.getID(), invoiceHeader.getInvoiceDate());
      
            // loop through all applicable unrelated loans and generate invoice lines
            if ((unrelatedLoans != null) && !unrelatedLoans.isEmpty()) {                
              // The active price lists of kind 3 are loaded once and reused for every loan in the
              // loop.
              List<PriceListPerCustomer> priceLists = pdPrices.getAllActivePriceLists(customer, 3, invoiceHeader.getInvoiceDate(), PriceListPerCustomer.class);
              Iterator it = unrelatedLoans.iterator();
              while (it.hasNext()) {
                  UnrelatedLoan ul = (UnrelatedLoan) it.next();
                 // get product,sizedef,finishingmethod and check price
                 invoiceEntities.getProductFromList(ul.getProduct());
                 invoiceLineUtilityBean.updateStrDescription(ul.getProduct(), customer.getLanguage(), invoiceEntities);
                 invoiceEntities.getSizeDefinitionFromList(ul.getSizeDefinition());
                 invoiceLineUtilityBean.updateStrDescription(ul.getSizeDefinition(), customer.getLanguage(), invoiceEntities);              
                 // A product with no finishing methods is only logged as a warning and gets no
                 // line; the loop moves on to the next loan.
                 List prodFinMeths = pdProductFinishingMethod.loadAll(ul.getProduct().getID());
                //check if Product has FM
                 if ((prodFinMeths == null) || prodFinMeths.isEmpty()) {
                     custInvGen.writeWarningLOG("\t\tCustomer " + customer.getNumber() + ": Product " + ul.getProduct().getCode() + " without finishing methods");
                     // otherwise generate invoice line
                 } else {
                    custInvGen.writeDebugMessage(3, "Process loan " + ul.getProduct().getCode() + ", " + ul.getSizeDefinition().getCode());
                    // get correct tax group                    
                    TaxGroup taxGroup = invoiceLineUtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 2, ul.getProduct().getID());              
                    int replaceLineNumber = 0;
                    // specialCharges stays null, so the charges list given to the line comes from
                    // merging it with the customer's line type 9 charges.
                    ArrayList specialCharges = null;
                    // Only the first finishing method of the product is used for the price and the
                    // line.
                    FinishingMethod fm  = (FinishingMethod) prodFinMeths.get(0);
                    invoiceEntities.getFinishingMethodFromList(fm, customer.getLanguage());
                    invoiceLineUtilityBean.updateStrDescription(fm, customer.getLanguage(), invoiceEntities);
                    ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
                    dummyPlpc.setCustomer(customer);
                    dummyPlpc.setProduct(ul.getProduct());
                    dummyPlpc.setSizeDefinition(ul.getSizeDefinition());
                    dummyPlpc.setFinishingMethod(fm);
                    dummyPlpc.setBillingMethod(1);
                    GenericPrice gPrice = pdPrices.findPriceForPriceLists(3, priceLists, dummyPlpc, invoiceHeader.getInvoiceDate(), false);
                    // Integer division drops partial weeks: a loan started 20 days before the
                    // invoice date gives 2 weeks, and one started 30 days before gives 4.
                    int noOfWeeks = ABSDateUtils.getNoDaysInBetween(ul.getStartDate(), invoiceHeader.getInvoiceDate()) / 7;
                    int weeksWarnLossCharge = settingsAndModules.getWeeksWarnLossCharge();
                    // With a threshold of 4, the 30-day loan gives extend true, while the 20-day
                    // loan gives false.
                    boolean extend = (noOfWeeks >= weeksWarnLossCharge);
                    // check if price is not null in invoice line
                    double price = (gPrice == null) ? -999 : gPrice.getPrice();
                    // A missing price is passed as -999, both for this check and for the line; the
                    // delivered quantity of the loan is checked with it.
                    if (invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, dummyPlpc.getProduct(), dummyPlpc.getSizeDefinition(), dummyPlpc.getFinishingMethod(), ((gPrice == null) ? -999 : gPrice.getPrice()), ul.getDeliveredQty(), "Loss charges", customer.getNumber())) {
                       HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap<SpecialCharge, Double>) invoiceEntities.getCustSpecChargeAmounts(customer);
                       // The delivered quantity is used for both quantity arguments, and the
                       // replace line number is 0.
                       InvoiceLineProduct lossInvoiceLine = createProductInvoiceLineUS(invoiceHeader, dummyPlpc.getProduct(), dummyPlpc.getSizeDefinition(),
                              dummyPlpc.getFinishingMethod(), null, null, 9, replaceLineNumber, price,0, 0, ul.getDeliveredQty(), ul.getDeliveredQty(), extend, taxGroup,
                              PersistentObject.union(specialCharges, (List) invoiceEntities.getInvLineTypeCustSpecCharges(customer)
                              .get(9)), custSpecChargeAmounts, ((gPrice == null) ? -999 : gPrice.getPrice()), true, dummyPlpc.getProcessBU_ID(), null, false);
                        //set remarks
                        if (noOfWeeks >= weeksWarnLossCharge) {
                           // Once the threshold is reached, the remark is the unreturned
                           // merchandise text, whatever modules are active.
                           lossInvoiceLine.setRemark(res.getString("msgUnreturnedMerch"));
                        } else if (hasModule(ABSModules.AUSCUSTOM)) {
                            // remark of loss charge differs for Australian
                            List<DeliveryDay> deliveryDays;
                            // get delivery days from customer
                            if (lossInvoiceLine.getProduct().getTypeOfMerchandise() == 2) {
                                // Garment delivery days are used for merchandise type 2, and linen
                                // delivery days for every other type.
                                deliveryDays = customer.getGarmentDeliveryDays();                            
                            } else {
                                deliveryDays = customer.getLinenDeliveryDays();
                            }                            
                            // Without delivery days no loss charge date can be worked out, so an
                            // error remark naming the customer and product is set instead.
                            if ((deliveryDays == null) || deliveryDays.isEmpty()) {
                                lossInvoiceLine.setRemark(MessageFormat.format(res.getString("msgErrAusLossChargeUnrelatedLoan"), customer.getNumber(), lossInvoiceLine.getProduct().getCode()));
                            } else {
                                // The date is derived from the weeks still left before the
                                // threshold (threshold minus weeks elapsed) and the customer's
                                // delivery days.
                                String lossChargeDate = invoiceLineUtilityBean.getLossChargeDate(invoiceHeader.getInvoiceDate(), weeksWarnLossCharge - noOfWeeks, deliveryDays);
                                // get price in customer currency
                                ABSDouble amount = new ABSDouble(lossInvoiceLine.getAmount(),invoiceHeader.getCurrency().getInvoiceAmountDecimals(),true);
                                // The remark shows the line amount rounded to the invoice
                                // currency's decimals, followed by the loss charge date.
                                lossInvoiceLine.setRemark(MessageFormat.format(res.getString("msgAusLossCharge"), amount.getValue(), lossChargeDate));
                            }
                        } else {
                            // With a threshold of 4 and 2 weeks elapsed, the remark reads the
                            // "billed in" text, then 2, then the weeks text.
                            lossInvoiceLine.setRemark(res.getString("msgLossChargesBilledIn") + " " + (weeksWarnLossCharge - noOfWeeks) + " " + res.getString("msgWeeks"));
                        }
                        // set special invoice line sub type
                        if (ul.getProduct().getTypeOfMerchandise() == 1) {
                               // Merchandise type 1 gets sub type 0 and every other type gets 1,
                               // which matches the type 2 garment branch above.
                               lossInvoiceLine.setInvoiceLineSubType(0L);
                        } else {
                               lossInvoiceLine.setInvoiceLineSubType(1L);
                        }
                        // Clamped at 0, so a loan past the threshold (for example 6 weeks against
                        // 4) stores 0 rather than -2.
                        lossInvoiceLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
                        // The line records invoice line type 1 from the configured types as its
                        // parent.
                        lossInvoiceLine.setParentInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(1));
                        lossInvoiceLine.setDelayedEvenExchange(0);
                        lossInvoiceLine.setRelatedProduct(2);
                        // Takes the next number from the counter shared across the invoice
                        // entities, so lines from other generators keep distinct numbers.
                        lossInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
                        
                        invoiceHeader.getInvoiceLines().add(lossInvoiceLine);

                        // Audit info is written with the same price used on the line, including
                        // -999 when no price was found.
                        createInvoicePriceAuditInfoProduct(invoiceHeader, dummyPlpc, lossInvoiceLine, price, 3);
                    }
                }
                // next unrelated loan
            }
        }
    }
}
}
