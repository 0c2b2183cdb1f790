/*
 * Builds the rent invoice lines for one product-list-per-customer entry (plpc) while an invoice is
 * being generated. Each overridden entry point takes its own route to a bill quantity:
 * frequency-priced standard delivery lines, minimum-quantity rules, on-site or circulating
 * inventory, or per-wearer garment inventories. Most routes end in createRentLine or a direct
 * createProductInvoiceLineUS call, take a line number from InvoiceEntities and append the line to
 * the header. Much shared state (price, discount, bExtend, firstLineExtend, deliveredAmount,
 * autoReplaceAmount, delSchemeCode, standardDeliveryLines) lives in inherited fields that earlier
 * steps fill and these methods read and overwrite, so the order of steps for one plpc matters.
 * Garment processing removes the wearer inventories it handles from the customer's collection.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SoilReasonability;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.RentBasedOnMaxInventoryCalculator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.bl.invgen.line.InvoiceLineOveruse;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * QUESTA CLASSE VIENE RICHIAMATA PER DITTE CON CONTRATTO DIRECT US, PER PREZZI
 * IN NOLEGGIO BUSINESS MODEL 1, 2, 3 E GARMENTRENT.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentDirectUS extends AbstractInvoiceLineRentGenerator {

    public InvoiceLineRentDirectUS() {
        super(1, 0);
    }

    /**
     * Handles frequency-priced rent. createRentGarmentBM2ANDLinenALLBM writes a line for every
     * price group except the one its key iteration reaches last, and leaves that group's price,
     * bExtend and delivered amounts in fields. createRentLine then writes the final group's line,
     * with no soil data and with the frequency map for auditing. The returned quantity is the last
     * group's rent quantity. It is 0 when no delivery line qualified, when the plpc is not billing
     * method 1, or when it is not rent-price-frequency.
     */
    @Override
    public int doProcess_BM1_Frecuency(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO, ProductListPerCustomer plpc) throws ServerArchipelException {
        // Collects, for each delivery-scheme frequency met, the price found for it (null when
        // none). The audit step later uses it to find every frequency whose price equals the price
        // of a given line.
        HashMap<Integer, GenericPrice> genericPricePerFrequency = new HashMap<>();
        int billQty = createRentGarmentBM2ANDLinenALLBM(plpc, invoiceHeader, invoiceEntities, genericPricePerFrequency);
        createRentLine(plpc, invoiceHeader, invoiceEntities, null, billQty, genericPricePerFrequency);
        return billQty;
    }

    /**
     * Questo metodo serve solo per ditte Direct US in cui il processo di
     * noleggio per Linen e Garment BM2 è molto simile
     */
    private int createRentGarmentBM2ANDLinenALLBM(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, HashMap<Integer, GenericPrice> genericPricePerFrequency) throws ServerArchipelException {
        // Stays 0 unless the frequency grouping below runs; otherwise it ends as the quantity
        // computed for the last price group.
        int billQuantity = 0;
        // When this per-scheme map is non-empty, every line built here reports
        // deliveredAmountIncludingNoCharge as its delivered quantity instead of the
        // deliveredAmount field.
        HashMap<String, Integer> delAmountsPerScheme = custInvGen.getParam().getInvoiceLineRentInvoiceEntities().getDelAmountsPerScheme();
        // Soil figures are looked up once for this customer, product, size, finishing method and
        // invoice weekday. They are copied onto each line built in the loop only when the lookup
        // returned non-null.
        SoilReasonability soilResonability = pdSoilTicketLine.getSoilReasonability(
                    session.getCurrentBusinessUnit().getID(),
                    invoiceHeader.getCustomer().getID(),
                    plpc.getProduct().getID(),
                    plpc.getSizeDefinition().getID(),
                    plpc.getFinishingMethod().getID(),
                ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));


        // Only plpcs with billing method 1 that are flagged as rent-price-frequency are grouped
        // here; for any other plpc the method builds nothing and returns 0.
        if (plpc.getBillingMethod() == 1) {
            custInvGen.writeDebugMessage(4, "standardDeliveryLines="+(standardDeliveryLines == null ? 0 : standardDeliveryLines.size()));
            if (plpc.isRentPriceFrequency()) {
                custInvGen.writeDebugMessage(4, "Rent price frequency");
                // Keyed by the looked-up price as a Double. Each value is the list of standard
                // delivery lines sharing that price, so lines with different frequencies but an
                // equal price fall into one group and become one invoice line.
                HashMap sdlPerPrice = new HashMap<>();
                if ((standardDeliveryLines != null) && (!standardDeliveryLines.isEmpty())) {
                    // -1 marks "no frequency seen yet", which forces a price lookup for the first
                    // qualifying delivery line and so guarantees currentList is set before the
                    // first add.
                    int frequency = -1;
                    Iterator it;
                    StandardDeliveryLine sdl;
                    ArrayList currentList = null;
                    GenericPrice gPrice;
                    Double dprice;
                    for (it = standardDeliveryLines.iterator(); it.hasNext(); ) {
                        sdl = (StandardDeliveryLine)it.next();
                        // Delivery lines without a delivery scheme, or rejected by
                        // shouldBillRentFromSDL for the invoice date, take no part in the grouping
                        // at all.
                        if ((sdl.getDeliveryScheme() != null) && (iLR_UtilityBean.shouldBillRentFromSDL(custInvGen, sdl, invoiceHeader.getInvoiceDate(), false, true))) {
                            // A new price lookup happens only when the frequency differs from that
                            // of the previous qualifying line; otherwise the line joins
                            // currentList. Example: frequencies 2, 2, 3, 2 trigger lookups for 2,
                            // 3 and 2 again. The second lookup for 2 finds its existing group
                            // through the price key.
                            if ((frequency == -1) || (frequency != sdl.getDeliveryScheme().getFrequency())) {
                                frequency = sdl.getDeliveryScheme().getFrequency();
                                gPrice = pdPrices.findChangesPerWeekPrice(
                                    plpc.getRentType(custInvGen.getSettingOrModule().hasUnderUseModule()),
                                    frequency,
                                    invoiceHeader.getCustomer().getID(),
                                    sdl.getProductListPerDistrPoint().getProduct().getID(),
                                    sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
                                    sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
                                    invoiceHeader.getEndDate(),
                                    false,
                                    false,
                                    false);
                                // -999 stands for "no price found", so all unpriced frequencies
                                // share one group keyed -999.0, and the audit step compares
                                // against -999 in the same way.
                                dprice = ((gPrice == null) ? new Double(-999) : new Double(gPrice.getPrice()));
                                // If an earlier frequency produced the same price, its list is
                                // reused here, so both frequencies' delivery lines are billed
                                // together.
                                currentList = (ArrayList)sdlPerPrice.get(dprice);
                                if (currentList == null) {
                                    currentList = new ArrayList();
                                }
                                sdlPerPrice.put(dprice, currentList);
                                // Stored even when gPrice is null, so every frequency that
                                // occurred appears in the map used for auditing.
                                genericPricePerFrequency.put(frequency, gPrice);
                                custInvGen.writeDebugMessage(4, "Frequency="+frequency+", Price="+dprice);
                            }
                            currentList.add(sdl);
                        }
                    }
                    // No delivery line qualified: return 0 without building anything. The caller
                    // still passes 0 to createRentLine, which decides whether a line is needed.
                    if (sdlPerPrice.isEmpty()) {
                        return 0;
                    }
                    // Key order comes from the HashMap, not from price order. The group the
                    // iterator reaches last is not invoiced in this loop but by createRentLine
                    // through the fields set in its iteration.
                    ArrayList<Double> dPrices = new ArrayList(sdlPerPrice.keySet());
                    Iterator<Double> enumIter  =dPrices.iterator();
                    while (enumIter.hasNext()) {
                        dprice = enumIter.next();
                        // Writes the inherited price field, so after the loop it holds the last
                        // group's price, which createRentLine then bills.
                        price = (dprice == null ? -999.0 : dprice.doubleValue());
                        // Delivered amount summed over only this group's delivery lines, using the
                        // per-scheme amounts when present.
                        deliveredAmountIncludingNoCharge = iLR_UtilityBean.calculateDeliveredAmount((ArrayList)sdlPerPrice.get(dprice), delAmountsPerScheme, false);
                        // Overwritten for each group; the value the method returns is the one
                        // computed for the final group.
                        billQuantity = iLR_UtilityBean.calculateRentQtyFromSDL(custInvGen, invoiceHeader.getInvoiceDate(), (ArrayList) sdlPerPrice.get(dprice));
                        // Delivery scheme code for this group; it is left in the field for
                        // createRentLine when this is the last group.
                        delSchemeCode = iLR_UtilityBean.calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), (ArrayList)sdlPerPrice.get(dprice));
                        // Extend rule: with the delivery-days setting, extend only if the plpc is
                        // billed on the invoice date; otherwise only if the customer's payment
                        // method is 1. A true result must then also pass the delivery check for
                        // this group's lines.
                        bExtend = (custInvGen.getSettingOrModule().isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1);
                        if (bExtend) {
                            bExtend = iLR_UtilityBean.isDelivered(invoiceHeader.getInvoiceDate(), (ArrayList)sdlPerPrice.get(dprice));
                        }
                        if (dprice != null) {
                            // Writes the group's price into plpc price slot 2, so later reads of
                            // the plpc's current price during this group's line creation see the
                            // group price.
                            gPrice = new GenericPrice();
                            gPrice.setPrice(price);
                            plpc.setCurrentPrice(2, gPrice);
                        }
                        // the last price group is invoiced afterwards by createRentLine
                        if ((enumIter.hasNext()) && (invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billQuantity, "Rent", customer.getNumber()))) {
                            // The delivered quantity is deliveredAmountIncludingNoCharge when this
                            // is the first extended line or per-scheme amounts exist, and the
                            // deliveredAmount field otherwise. The int cast truncates fractions,
                            // for example 12.7 becomes 12.
                            InvoiceLineProduct invoiceLine = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, (int)((bExtend && firstLineExtend) || ((delAmountsPerScheme != null) && (!delAmountsPerScheme.isEmpty())) ? deliveredAmountIncludingNoCharge : deliveredAmount), billQuantity, plpc.getInventoryInCirc(), bExtend, taxGroup, specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, false);
                            // Only the first extended line gets the including-no-charge delivered
                            // amount. Clearing the flag makes later extended lines fall back to
                            // deliveredAmount unless per-scheme amounts exist, and createRentLine
                            // sees the cleared flag too.
                            if (bExtend && firstLineExtend) {
                                firstLineExtend = false;
                            }

                            // Line numbers come from the counter shared in InvoiceEntities, so
                            // they stay unique across all generators adding to this invoice.
                            invoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
                            invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
                            invoiceLine.setDeliverySchemeCode(delSchemeCode);
                            if (soilResonability != null) {
                                invoiceLine.setSoil1(soilResonability.getCurrentQty());
                                invoiceLine.setSoil2(soilResonability.getPickupQty1());
                                invoiceLine.setSoilAverage(soilResonability.getSoilAverage());
                            }
                            invoiceHeader.getInvoiceLines().add(invoiceLine);
                            // Records price information on the line and writes one audit entry for
                            // each frequency whose looked-up price equals this group's price.
                            setInvoiceLineExtraInfoPriceInformation(invoiceLine, 1, -1);
                            createInvoicePriceAuditForFrequency(invoiceHeader, plpc, genericPricePerFrequency, price, invoiceLine.isExtend());

                            //Chiamata per generare le righe di noleggio per la sostituzione
                            //in base ai prezzi di noleggio
                            if (plpc.getSrcMethod() == 4) {
                                // Auto-replacement lines are generated only for source method 4,
                                // and only when the rent line is extended, because they are
                                // derived from the rent line just created.
                                if (invoiceLine.isExtend()) {
                                    InvoiceLineRentAutoReplacement invoiceLineRentAutoReplacement = Main.getBean(InvoiceLineRentAutoReplacement.class);
                                    invoiceLineRentAutoReplacement.doProcessBasedOnRent(plpc, invoiceLine, invoiceEntities,
                                            specialCharges, custSpecChargeAmounts, invoiceHeader);
                                }
                            }

                            //if a material maintenance percentage is set, an overuse line is charged
                            if (plpc.getProduct().getTypeOfMerchandise() == 1
                                    && invoiceHeader.getCustomer().getCustomerBudgetProtection() != null
                                    && invoiceHeader.getCustomer().getCustomerBudgetProtection().getMaterialMaintenancePercentage() > 0

                                    && plpc.getPlpcBudgetProtection() != null

                                    && (plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999
                                    || plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() > 0
                                    || plpc.getPlpcBudgetProtection().getMlpSpecificPercentage() > 0)

                                    // check if the product is billed rent in invoice date
                                    && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) && billQuantity != 0) {

                                // The overuse generator receives this group's bill quantity and
                                // price, so each price group can get its own overuse line.
                                InvoiceLineOveruse invoiceLineOveruse = Main.getBean(InvoiceLineOveruse.class);
                                invoiceLineOveruse.doProcess(custInvGen, invoiceHeader, invoiceEntities, plpc, billQuantity, price);

                            }

                        }
                    }
                }
            }
        }
        return billQuantity;
    }

    /**
     * Builds a placeholder line of type 1 and subtype 0 that carries only the extend flag, because
     * the audit method needs a line. It then writes an audit record for each frequency whose price
     * (with -999 for a missing price) compareDoubles finds equal to the billed price. Example: map
     * {2→10.0, 3→10.0, 5→12.0} and price 10.0 produce audit records for frequencies 2 and 3 only.
     */
    private void createInvoicePriceAuditForFrequency(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, HashMap<Integer, GenericPrice> genericPricePerFrequency, double price, boolean extend) {
        InvoiceLineProduct dummyInvLine = new InvoiceLineProduct();
        dummyInvLine.setInvoiceLineType(new InvoiceLineType());
        dummyInvLine.getInvoiceLineType().setType(1);
        dummyInvLine.setInvoiceLineSubType(0L);
        dummyInvLine.setExtend(extend);

        for (Map.Entry<Integer, GenericPrice> elem : genericPricePerFrequency.entrySet()) {
            int frequency = (int) elem.getKey();
            GenericPrice genericPrice = elem.getValue();
            double dPrice = ((genericPrice != null) ? genericPrice.getPrice() : -999);
            if (ABSNumberUtils.compareDoubles(dPrice, price) == 0) {
                createInvoicePriceAuditInfoProduct(invoiceHeader, plpc, dummyInvLine, genericPrice, price, frequency);
            }
        }
    }


    /**
     * Handles billing methods 2 and 3. Method 2 derives the quantity from minimum-quantity and
     * delivery-frequency rules applied to the delivered amount; method 3 takes on-site or
     * circulating inventory. Any other method keeps the quantity at 0. All paths end in
     * createRentLine, with the soil figures looked up here.
     */
    @Override
    public void doProcess_otherBM(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO param) throws ServerArchipelException {

        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

        int billQuantity = 0;
        SoilReasonability soilResonability = pdSoilTicketLine.getSoilReasonability(
                session.getCurrentBusinessUnit().getID(),
                invoiceHeader.getCustomer().getID(),
                plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(),
                plpc.getFinishingMethod().getID(),
                ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));

        if (plpc.getBillingMethod() == 2) {
            //Remove the replaced amount from the delivered amount when the
            //replacement quantity is delivered
            if (custInvGen.getSettingOrModule().isModuleSRCRENT() && plpc.getSrcMethod() > 0
                    && plpc.isDeliverReplaceQty()) {
                // Mutates the inherited deliveredAmount, so the minimum comparison and fallback
                // below work on the net amount. Example: delivered 20 with 3 auto-replaced leaves
                // 17.
                deliveredAmount -= autoReplaceAmount;
            }


            delSchemeCode = iLR_UtilityBean.calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
            custInvGen.writeDebugMessage(4, "Rent based on min");
            custInvGen.writeDebugMessage(4, "standardDeliveryLines=" + (standardDeliveryLines == null ? 0 : standardDeliveryLines.size()));
            boolean billDeliveredAmt_YN = false;
            // Decides whether today's delivery should be measured against the minimum quantity.
            // Minimum frequency 3, or any value without a case, leaves the flag false, and the
            // quantity is then simply the delivered amount.
            switch (plpc.getMinFrequency()) {
                case 1:
                    //the date corresponds to the last delivery day of the week
                    billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate())
                            && plpc.isDateLastDeliveryOfWeek(invoiceHeader.getInvoiceDate());
                    break;
                // The delivery-day result is replaced by the delivery-week check whenever the plpc
                // has a delivery scheme; it counts only when no scheme is set.
                case 2:
                {
                    //charge only in the delivery weeks of the delivery scheme
                    billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate());

                    int year = ABSDateUtils.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
                    int week = ABSDateUtils.getWeekNumber(invoiceHeader.getInvoiceDate());
                    if (plpc.getDeeDeliveryScheme() != null) {
                        billDeliveredAmt_YN = deliverySchemeProcedures.isWeekDeliveryWeek(year, week, plpc.getDeeDeliveryScheme().getFrequency(), plpc.getDeeDeliveryScheme().getOffsetWeek());
                    }
                    break;
                }
                case 4:
                    //every day of the week we make a check to see if we have delivered something
                    billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate()) && (deliveredAmount > autoReplaceAmount);
                    break;
                case 5:
                    //the customer delivery scheme is used; if it is
                    //empty the daily frequency is used
                    billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate());
                    if (plpc.getDeeDeliveryScheme() == null) {
                        custInvGen.writeWarningLOG("Customer " + invoiceHeader.getCustomer().getNumber() + ": No delivery scheme is"
                                + " set in product list per customer for product" + plpc.getProduct().getCode() + ", size " + plpc.getSizeDefinition().getCode() + ", finishing method " + plpc.getFinishingMethod().getCode() + "!");
                        // Falls back to daily behaviour by changing the plpc's minimum frequency
                        // to 4. Later checks in this method therefore take the daily path, and the
                        // frequency-5 block that reads the delivery scheme is not entered.
                        plpc.setMinFrequency(4);
                        billDeliveredAmt_YN = billDeliveredAmt_YN && (deliveredAmount > autoReplaceAmount);
                    }
                    break;
            }
            if (billDeliveredAmt_YN) {
                // Only weekly minimum frequency 1 subtracts what rent already billed between
                // startDayOfWeek and endDayOfWeek (inherited fields), so the weekly minimum is
                // spread over the week's invoices. The other frequencies start from 0.
                int alreadyBilledAmount = (plpc.getMinFrequency() == 1
                        ? pdInvoiceLine.getBilledAmountRentGenerated(invoiceHeader.getCustomer().getID(),
                        plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                        startDayOfWeek, endDayOfWeek, true)
                        : 0);

                //Add the amount already billed for the source product of a product conversion
                //in the past week, if the product is delivered on multiple days
                if (plpc.getBillingMethod() == 2 &&
                        plpc.getMinFrequency() == 1 && pdProductListPerCustomer.existMultipleProductDeliveryDays(plpc.getID()) &&
                        pdProductListPerCustomer.isProductConversionInThePastWeek(plpc.getProduct().getID(), customer.getID(), invoiceHeader.getInvoiceDate()) &&
                        pdProductListPerCustomer.existProductConversionLines(plpc.getID(), invoiceHeader.getInvoiceDate())) {

                    // The source plpc of a product conversion contributes its own already billed
                    // rent for the same week, so a conversion mid-week does not charge the minimum
                    // twice.
                    ProductListPerCustomer sourcePLPC = pdProductListPerCustomer.retrieveProductConversionSourcePLPC(plpc.getID(), invoiceHeader.getInvoiceDate());
                    if (sourcePLPC != null) {
                        alreadyBilledAmount += pdInvoiceLine.getBilledAmountRentGenerated(customer.getID(),
                                sourcePLPC.getProduct().getID(), sourcePLPC.getSizeDefinition().getID(), sourcePLPC.getFinishingMethod().getID(),
                                startDayOfWeek, endDayOfWeek, true);
                    }
                }

                // A negative billed total (for example from credits) is clamped so it cannot raise
                // the remaining minimum above the configured one.
                if (alreadyBilledAmount < 0) {
                    alreadyBilledAmount = 0;
                }
                custInvGen.writeDebugMessage(4, "Already billed " + alreadyBilledAmount + " in " + startDayOfWeek + "/" + endDayOfWeek);

                int minQuantity = plpc.getMinQuantityToInvoice();
                // With charge-replacement setting 2, the minimum is raised by the auto-replaced
                // amount when replacement cannot be charged on its own line: slot-3 price zero, no
                // line type 8, plpc not invoicing type 8, or merchandise type other than 1. A
                // warning is logged for frequencies other than 4.
                if ((custInvGen.getSettingOrModule().getChargeReplacement() == 2) && ((plpc.isPriceZero(3)) ||
                        (invoiceEntities.getInvoiceLineTypes().get(8) == null) || (!plpc.shouldInvoice(8, 0)) ||
                        (plpc.getProduct().getTypeOfMerchandise() != 1))) {

                    minQuantity = (int) (minQuantity + autoReplaceAmount);
                    if (plpc.getMinFrequency() != 4) {
                        custInvGen.writeWarningLOG("Customer " + customer.getNumber() + ": Charge replacement system setting is on, but min frequency is " + plpc.getMinFrequency());
                    }
                }


                if (custInvGen.getSettingOrModule().isDeliveryDaysUS()
                        && plpc.getMinFrequency() == 1
                        && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
                        ) {

                    // Under the delivery-days setting, with weekly frequency on a billing date,
                    // the delivered amount is increased by rent already generated this week (the
                    // false flag selects a different total than the one subtracted above).
                    deliveredAmount += pdInvoiceLine.getBilledAmountRentGenerated(customer.getID(),
                            plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                            startDayOfWeek, endDayOfWeek, false);
                }




                // Bills the larger of the remaining minimum and the delivered amount. Example:
                // minimum 50 with 30 already billed and 15 delivered gives max(20, 15) = 20; with
                // 25 delivered it gives 25.
                billQuantity = (int) Math.max(minQuantity - alreadyBilledAmount, deliveredAmount);
                //with daily frequency nothing is billed if nothing has been delivered
                if ((plpc.getMinFrequency() == 4) && (deliveredAmount <= 0)) {
                    billQuantity = 0;
                }
                //With the customer delivery scheme, bill only in delivery weeks and on delivery days
                if (plpc.getMinFrequency() == 5) {
                    int year = ABSDateUtils.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
                    int week = ABSDateUtils.getWeekNumber(invoiceHeader.getInvoiceDate());
                    boolean isWeekDeliveryWeek = deliverySchemeProcedures.isWeekDeliveryWeek(year, week, plpc.getDeeDeliveryScheme().getFrequency(), plpc.getDeeDeliveryScheme().getOffsetWeek());
                    if (!isWeekDeliveryWeek) {
                        billQuantity = 0;
                        bExtend = false;
                    } else if (custInvGen.getSettingOrModule().isDeliveryDaysUS()) {
                        if (!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
                            billQuantity = 0;
                            bExtend = false;
                        }
                    } else {
                        int day = ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate());
                        boolean isCustDelivered = pdCustomerDeliveryScheme.isCustomerDeliveredOnDay(invoiceHeader.getCustomer().getID(),
                                plpc.getDeeDeliveryScheme().getID(), plpc.getProduct().getTypeOfMerchandise(), day);
                        if (!isCustDelivered) {
                            billQuantity = 0;
                            bExtend = false;
                        }
                    }
                }
            } else {
                // No minimum applies, so the bill is the delivered amount truncated to an int.
                billQuantity = (int) deliveredAmount;
            }
            if (plpc.isAutoReplacementDifference()) {
                // Replaces whatever the rules above produced, including a zeroed frequency-5
                // quantity. Example: 17 delivered and 3 auto-replaced bill 14.
                billQuantity = (int) (deliveredAmount - autoReplaceAmount);
            }

            boolean tempDelStopDefined = false;
            // A temporary delivery stop zeroes both the quantity and the inherited
            // autoReplaceAmount, so createRentLine has nothing left to add back.
            if ((custInvGen.getSettingOrModule().getBm2TemporaryStopRentSetting() == 1)
                    && custInvGen.getSettingOrModule().isDeliveryDaysUS()) {
                tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(),
                        plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                        -1, invoiceHeader.getInvoiceDate());
                if (tempDelStopDefined) {
                    billQuantity = 0;
                    autoReplaceAmount = 0;
                }

            }
        } else if (plpc.getBillingMethod() == 3) {
            delSchemeCode = iLR_UtilityBean.calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), standardDeliveryLines);

            // Inventory billing type 3 uses on-site inventory adjustments for the invoice date.
            // Without that setting it only logs the message, leaves the quantity at 0 and lets
            // checkInvoiceLineData decide whether a line is made.
            if (plpc.getInventoryBillingType() == 3) {
                if (custInvGen.getSettingOrModule().isRecOnSiteInventory()) {
                    billQuantity = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc.getID(), invoiceHeader.getInvoiceDate());
                } else {
                    custInvGen.writeMessageLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber()
                            + ": On-Site Inventory Only for Product " + plpc.getProduct().getCode() + ", Size " + plpc.getSizeDefinition().getCode()
                            + ", Finishing Method " + plpc.getFinishingMethod().getCode());
                }
            } else {
                billQuantity = plpc.getInventoryInCirc();
            }
        }
        // Only this path passes soil figures; the billing method 1 paths pass null.
        createRentLine(plpc, invoiceHeader, invoiceEntities, soilResonability, billQuantity);
    }


    /**
     * Overload without a frequency map, so the line is audited once against price slot 2 instead
     * of per frequency.
     */
    protected void createRentLine(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, SoilReasonability soilResonability, int billQuantity) throws ServerArchipelException {
        createRentLine(plpc, invoiceHeader, invoiceEntities, soilResonability, billQuantity, null);
    }

    /**
     * Turns a computed quantity into at most one rent line. It adds back auto-replaced pieces when
     * source rent charging applies, validates quantity and price, and resolves the extend flag. It
     * skips empty billing method 1 garment-type lines without a fixed quantity, then builds,
     * numbers, prices, appends and audits the line and triggers auto-replacement lines.
     */
    protected void createRentLine(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, SoilReasonability soilResonability, int billQuantity, HashMap<Integer, GenericPrice> genericPricePerFrequency) throws ServerArchipelException {


        if ((plpc.getProduct().getTypeOfMerchandise() == 1) && (custInvGen.getSettingOrModule().isModuleSRCRENT())
                && (plpc.getSrcMethod() != 0) && (plpc.getSrcChargeRent() == 1)) {
            if (plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
                // Auto-replaced pieces are charged as rent only on a billing date. Example: 20
                // billed plus 3 auto-replaced gives 23, unless a temporary stop then zeroes both
                // values.
                billQuantity += autoReplaceAmount;
                boolean tempDelStopDefined = false;
                if ((custInvGen.getSettingOrModule().getBm2TemporaryStopRentSetting() == 1)
                        && custInvGen.getSettingOrModule().isDeliveryDaysUS()) {
                    tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(),
                            plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                            -1, invoiceHeader.getInvoiceDate());
                    if (tempDelStopDefined) {
                        billQuantity = 0;
                        autoReplaceAmount = 0;
                    }
                }
            }
        }
        HashMap delAmountsPerScheme = custInvGen.getParam().getInvoiceLineRentInvoiceEntities().getDelAmountsPerScheme();
        // Uses the inherited price field; on the frequency path this holds the price of the last
        // group set by the grouping loop.
        if (invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billQuantity, "Rent", invoiceHeader.getCustomer().getNumber())) {
            boolean extend = custInvGen.getSettingOrModule().isDeliveryDaysUS()
                    ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
                    : customer.getPaymentMethod() == 1;
            // && binds tighter than ||, so this reads (method 1 or (method 2 with frequency 5))
            // and extend. Extend can then only stay true if bExtend is also true, never switch
            // from false to true.
            if ((plpc.getBillingMethod() == 1
                    ||  plpc.getBillingMethod() == 2
                    && plpc.getMinFrequency() == 5) && extend) {
                extend = bExtend;
            }

            //Skip the rent line when nothing is billed and no fixed rent quantity is set
            if ((plpc.getBillingMethod() == 1)
                    && (plpc.getProduct().getTypeOfMerchandise() == 1)
                    && (billQuantity == 0)) {
                // Sums the fixed rent quantities of the plpc's standard delivery lines; an empty
                // list sums to 0. A zero total with a zero bill means no line at all.
                int qtyBillingTypes = invoiceEntities.getStandardDeliveryLines(custInvGen, invoiceHeader, plpc).stream()
                                    .mapToInt(sdl -> sdl.getFixedRentQuantity())
                                    .sum();
                if (qtyBillingTypes == 0) {
                    return;
                } 
            }

            // Delivered quantity: the bill quantity for billing method 2 with auto-replacement
            // difference. Otherwise it is the including-no-charge amount when this is the first
            // extended line or per-scheme amounts exist, and 0 otherwise. firstLineExtend is not
            // cleared here.
            InvoiceLineProduct rentInvoiceLine = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                    plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount,
                    (plpc.getBillingMethod() == 2) && plpc.isAutoReplacementDifference()
                            ? billQuantity
                            : (bExtend && firstLineExtend) || ((delAmountsPerScheme != null) && (!delAmountsPerScheme.isEmpty()))
                                ? deliveredAmountIncludingNoCharge // delivered qty
                                : 0, // delivered qty
                    billQuantity, // rent qty
                    plpc.getInventoryInCirc(),
                    extend,
                    taxGroup, specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, false);

            rentInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
            rentInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
            rentInvoiceLine.setDeliverySchemeCode(delSchemeCode);
            // Only billing method 2 lines carry the minimum quantity and minimum turnaround used
            // by the rules above.
            if (plpc.getBillingMethod() == 2) {
                rentInvoiceLine.setMinQuantity(plpc.getMinimumQuantity());
                rentInvoiceLine.setMinPercentage(plpc.getMinimumTurnAround());
            }
            if (soilResonability != null) {
                rentInvoiceLine.setSoil1(soilResonability.getCurrentQty());
                rentInvoiceLine.setSoil2(soilResonability.getPickupQty1());
                rentInvoiceLine.setSoilAverage(soilResonability.getSoilAverage());

            }

            // Applies special size group pricing with price slot 2 before the line is appended and
            // audited.
            setSpecialSizeGroupPrice(rentInvoiceLine, plpc, invoiceHeader, 2);

            invoiceHeader.getInvoiceLines().add(rentInvoiceLine);
            // The presence of the frequency map selects the audit path: frequency-priced lines are
            // audited per matching frequency, all others once with slot 2.
            if (genericPricePerFrequency != null) {
                setInvoiceLineExtraInfoPriceInformation(rentInvoiceLine, 1, -1);
                createInvoicePriceAuditForFrequency(invoiceHeader, plpc, genericPricePerFrequency, price, rentInvoiceLine.isExtend());
            } else {
                createInvoicePriceAuditInfoProduct(invoiceHeader, plpc, rentInvoiceLine, price, 2);
            }

            //Chiamata per generare le righe di noleggio per la sostituzione
            //in base ai prezzi di noleggio
            if (plpc.getSrcMethod() == 4) {
                if (rentInvoiceLine.isExtend()) {
                    InvoiceLineRentAutoReplacement invoiceLineRentAutoReplacement = Main.getBean(InvoiceLineRentAutoReplacement.class);
                    invoiceLineRentAutoReplacement.doProcessBasedOnRent(plpc, rentInvoiceLine, invoiceEntities, specialCharges, custSpecChargeAmounts, invoiceHeader);
                }
            }
        }
    }

    /**
     * Bills on-site inventory counted for the invoice date, using slot-2 price and discount held
     * in locals that hide the inherited fields. Nothing is produced unless the on-site inventory
     * setting is on, and a warning is logged instead.
     */
    @Override
    public void doProcess_BM3(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
        //se non c'è l'on-site inventory
        //non deve fare processare nulla
        if (!custInvGen.getSettingOrModule().isRecOnSiteInventory()) {
            custInvGen.writeWarningLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber()
                    + ": On-Site Inventory Only for Product " + plpc.getProduct().getCode() + ", Size " + plpc.getSizeDefinition().getCode()
                    + ", Finishing Method " + plpc.getFinishingMethod().getCode());
            return;
        }
        Customer customer = invoiceHeader.getCustomer();
        SoilReasonability soilResonability = pdSoilTicketLine.getSoilReasonability(session.getCurrentBusinessUnit().getID(),
                customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));
        int billQuantity = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc.getID(), invoiceHeader.getInvoiceDate());
        double price = plpc.getCurrentPriceValue(2);
        double discount = plpc.getCurrentDiscountValue(2);
        // This local bExtend is always true, so the billing method 1 adjustment below never
        // changes extend.
        boolean bExtend = true;
        if (invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(),
                plpc.getFinishingMethod(), price, billQuantity, "Rent", customer.getNumber())) {
            boolean extend = custInvGen.getSettingOrModule().isDeliveryDaysUS()
                    ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
                    : customer.getPaymentMethod() == 1;
            if (plpc.getBillingMethod() == 1 && extend) {
                extend = bExtend;
            }
            // The delivered quantity comes from deliveredQtyPerInventory when that module is on,
            // and otherwise from deliveredAmountIncludingNoCharge.
            InvoiceLineProduct rentInvoiceLine = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                    plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount,
                    (custInvGen.getSettingOrModule().isModuleDeliveredQtyPerInventory()) ? deliveredQtyPerInventory : deliveredAmountIncludingNoCharge,
                    billQuantity, plpc.getInventoryInCirc(), extend,
                    taxGroup, specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, false);

            rentInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
            rentInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
            if (plpc.getBillingMethod() == 2) {
                rentInvoiceLine.setMinQuantity(plpc.getMinimumQuantity());
                rentInvoiceLine.setMinPercentage(plpc.getMinimumTurnAround());
            }
            if (soilResonability != null) {
                rentInvoiceLine.setSoil1(soilResonability.getCurrentQty());
                rentInvoiceLine.setSoil2(soilResonability.getPickupQty1());
                rentInvoiceLine.setSoilAverage(soilResonability.getSoilAverage());
            }
            setSpecialSizeGroupPrice(rentInvoiceLine, plpc, invoiceHeader, 2);

            invoiceHeader.getInvoiceLines().add(rentInvoiceLine);
            createInvoicePriceAuditInfoProduct(invoiceHeader, plpc, rentInvoiceLine, price, 2);
            // Records every wearer inventory of the customer's initial collection as processed for
            // delivered quantity, not only those of this plpc.
            if (isDeliveredQtyPerInventory) {
                ArrayList<WearerInventory> wearerInventories = (ArrayList<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES);
                invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventoriesForDeliveredQty().addAll(wearerInventories);
            }
            
            //Chiamata per generare le righe di noleggio per la sostituzione
            //in base ai prezzi di noleggio
            if (plpc.getSrcMethod() == 4) {
                if (rentInvoiceLine.isExtend()) {
                    InvoiceLineRentAutoReplacement invoiceLineRentAutoReplacement = Main.getBean(InvoiceLineRentAutoReplacement.class);
                    invoiceLineRentAutoReplacement.doProcessBasedOnRent(plpc, rentInvoiceLine, invoiceEntities, specialCharges, custSpecChargeAmounts, invoiceHeader);
                }
            }
        }
    }
    /**
     * Garment rent from wearer inventories. Nothing happens without inventories or with rent
     * specification 3 or 5. Specifications 1 and 2 build one line per matching inventory: 1 always
     * appends, 2 merges into or sits beside the wearer's existing line. Specification 4 sums all
     * matching inventories into one line. Handled inventories are removed from the customer
     * collection.
     */
    @Override
    public void doProcessGarmentRentInvLinesPerPLPC(InvoiceEntities invoiceEntities, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
        ArrayList<WearerInventory> wearerInventories = (ArrayList<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES);
        if (wearerInventories == null || wearerInventories.isEmpty()) {
            return;
        }
        if ((customer.getGarmentRentSpecification() == 3)
                || (customer.getGarmentRentSpecification() == 5)) {
            return;
        }
        custInvGen.writeDebugMessage(5,
                "GRSPEC=" + customer.getGarmentRentSpecification()
                + " Product=" + plpc.getProduct().getID()
                + ", Size=" + plpc.getSizeDefinition().getID()
                + ", FinMethod=" + plpc.getFinishingMethod().getID());
        Date tempStartDate = null;
        Date tempEndDate = null;
        boolean hasInvoicedSwingSuit = false;
        int bm2TemporaryStopRentSetting = custInvGen.getSettingOrModule().getBm2TemporaryStopRentSetting();
        boolean hasUnderUse = custInvGen.getSettingOrModule().hasUnderUseModule();
        boolean forCompanyWMU = custInvGen.getSettingOrModule().isForCompanyWMU();
        boolean isSetForCustomGarmentCharge = false;
        // Custom garment charges need line type 34 to exist, the module on and the customer
        // flagged. The residual value scheme is loaded here because its calculation weeks set the
        // charge price later.
        if (invoiceEntities.getInvoiceLineTypes().get(34) != null && custInvGen.getSettingOrModule().isModuleCustomGarmentCharge() && customer.isCustomGarmentCharge()) {
            isSetForCustomGarmentCharge = true;
            if (plpc.getResidualValueScheme() != null) {
                pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
            }
        }
        boolean isAUS = CustomerCode.AUS.getCode().equalsIgnoreCase(getCompanyShortName());
        boolean chargeReplacedProduct = custInvGen.getSettingOrModule().isChargeReplacedProduct();
        ArrayList<WearerInventory> processedWearerInventoriesForDeliveredQty = new ArrayList<>();
        ArrayList<WearerInventory> processedWearerInventories = new ArrayList<>();

        //The processed wearer inventories are removed from the list and
        //then from the data to process
        if ((customer.getGarmentRentSpecification() == 1) || (customer.getGarmentRentSpecification() == 2)) {
            Iterator it = null;

            for (it = wearerInventories.iterator(); it.hasNext();) {
                WearerInventory wInventory = (WearerInventory) it.next();
                boolean chargeLossBasedOnStay = custInvGen.getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY") == 1;

                // Loss-charged quantity is loaded before any test because the quantity checks
                // below subtract it from circulating inventory.
                wInventory.setLossChargedQty(pdWearerInventory.loadLossChargedQty(wInventory.getID(), chargeLossBasedOnStay));
                GenericPrice grp = null;
                int changesPerWeek = 0;
                // Requires the inventory to belong to this plpc. It also needs non-zero
                // circulation, invoice type 9, or the AUS case (billing method 3 with inventory
                // type 2, or billing method 1). When replaced products are charged, the replaced
                // flag must be null or "Y".
                if (invoiceLineUtilityBean.lineBelongToPLPC(plpc, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod())
                        && ((wInventory.getCircInventory() != 0)
                        || (invoiceHeader.getInvoiceType() == 9)  // a demand invoice is charged also if inventory is 0
                        || (isAUS && ((plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 2) || plpc.getBillingMethod() == 1)))
                        && (!chargeReplacedProduct || (chargeReplacedProduct && ((wInventory.getReplStillToBeCharged() == null) || ("Y".equals(wInventory.getReplStillToBeCharged())))))) {
                    custInvGen.writeDebugMessage(6, "WInventory=" + wInventory.getID()
                            + " Product=" + wInventory.getProduct().getID()
                            + ", Size=" + wInventory.getSizeDefinition().getID()
                            + ", FinMethod=" + wInventory.getFinishingMethod().getID()
                            + ", winv.circ=" + wInventory.getCircInventory()
                            + ", winv.loss=" + wInventory.getLossChargedQty()
                            + ", winv.changes=" + wInventory.getChangesPerWeek());

                    boolean considerLine = true;
                    boolean hasTempRentStop = false;
                    ArrayList<Long> notInvoicedReplacingWI = (ArrayList<Long>) custInvGen.getInitialCollection(CustomerCollection.REPL_WI_ID);
                    // Replacing inventories that are not yet invoiced are skipped before removal,
                    // so they stay in the collection.
                    if (!notInvoicedReplacingWI.isEmpty() && notInvoicedReplacingWI.contains(wInventory.getID())) {
                        custInvGen.writeDebugMessage(6, "Not invoiced processed WI" + wInventory.getID());
                        continue;
                    }

                    //A replaced wearer inventory is considered only while its replacement is not yet invoiced
                    if ("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct) {

                        long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
                        if (replWiID > 0) {
                            // A replaced inventory counts only while its replacement is still in
                            // the not-invoiced list.
                            considerLine = notInvoicedReplacingWI.contains(replWiID);

                            if (!considerLine) {
                                // A changed capacity (billing method 3 max inventory, or billing
                                // method 1 changes per week, both old and new positive and
                                // different) clears the flag and bills the line anyway. Otherwise
                                // the flag becomes "N" and the line is dropped. Either change is
                                // stored at once.
                                if ((plpc.getBillingMethod() == 3 && wInventory.getMaxInventory() > 0 && wInventory.getOldMaxInventory() > 0
                                        && wInventory.getOldMaxInventory() != wInventory.getMaxInventory())
                                        || (plpc.getBillingMethod() == 1 && wInventory.getChangesPerWeek() > 0
                                        && wInventory.getOldChangesPerWeek() > 0
                                        && wInventory.getChangesPerWeek() != wInventory.getOldChangesPerWeek())) {
                                    wInventory.setReplStillToBeCharged(null);    // remove replaced not to be charged
                                    considerLine = true;
                                } else {
                                    wInventory.setReplStillToBeCharged("N");   // update replaced still not to be charged
                                }
                                wInventory.setStoreReplStillToBeCharged(true);
                                pdWearerInventory.updateReplStillToBeCharged(Arrays.asList(wInventory));
                            }
                        }
                    } else if (!chargeReplacedProduct) {
                        long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), true);
                        custInvGen.writeDebugMessage(6, "    Found workorder for replacement " + replWiID + ")");
                        // Without replaced-product charging, an inventory with a replacement and
                        // negative net circulation is skipped and kept. Example: circulation 2 and
                        // loss 3 give -1, so it is skipped.
                        if (replWiID > 0 && wInventory.getCircInventory() - wInventory.getLossChargedQty() < 0) {
                            custInvGen.writeDebugMessage(6, "Not invoiced replaced" + wInventory.getID());
                            continue;
                        }
                        considerLine = invoiceHeader.getInvoiceType() == 9
                                || pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
                        if (!considerLine) {
                            custInvGen.writeDebugMessage(6, "    WInv not considered because there is no unique or non unique item in circulation issued based on it");
                        }
                    }

                    //check if there are any items in circulation for the wearer inventory
                    if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && considerLine && chargeReplacedProduct) {
                        // Changes-per-week garments need positive net circulation unless the
                        // invoice type is 9. Example: circulation 3 and loss 3 give 0, so the line
                        // is not considered.
                        considerLine =  wInventory.getCircInventory() - wInventory.getLossChargedQty() > 0
                                || invoiceHeader.getInvoiceType() == 9;
                        if (!considerLine) {
                            custInvGen.writeDebugMessage(6, "    WInv not considered because CircInventory(" + wInventory.getCircInventory()
                                    + ") <= LossChargedQty (" + wInventory.getLossChargedQty() + ")");
                        } else {
                            considerLine = pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
                            if (!considerLine) {
                                custInvGen.writeDebugMessage(6, "     WInv not considered because there is no unique or non unique item in circulation issued based on it");
                            }
                        }
                    }

                    if (hasWInvInvoicableItemsInCirculation(plpc)) {
                        // Overwrites considerLine with the circulation check, even when an earlier
                        // test set it to false, for the merchandise type and billing combinations
                        // listed in hasWInvInvoicableItemsInCirculation.
                        considerLine = pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
                        if (!considerLine) {
                            custInvGen.writeDebugMessage(6, "     WInv not considered because there is no unique or non unique item in circulation issued based on it");
                        }
                    }

                    //check if the invoice date is within the temporary rent stop
                    if (forCompanyWMU) {
                        // tempStartDate and tempEndDate are declared outside the loop, so an
                        // inventory without dates keeps the previous inventory's dates for the
                        // description below. The stop counts only when the invoice date lies
                        // within start and end inclusive.
                        tempStartDate = wInventory.getTemporaryRentStopStartDate();
                        tempEndDate = wInventory.getTemporaryRentStopEndDate();
                        if ((tempStartDate != null && tempEndDate != null) && (ABSDateUtils.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate()) <= 0)
                                && (ABSDateUtils.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate()) >= 0)) {
                            hasTempRentStop = true;
                        }
                    }
                    boolean tempDelStopDefined = false;
                    // For billing method 3, a temporary delivery stop at the wearer's distribution
                    // point suppresses the line entirely, unlike the company-wide stop below,
                    // which only zeroes it.
                    if (plpc.getBillingMethod() == 3) {
                        tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(),
                                wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(),
                                wInventory.getWearerEmployment().getDistributionPoint().getID(), invoiceHeader.getInvoiceDate());
                    }
                    if (considerLine && !tempDelStopDefined) {
                        //get delivered quantity for this WearerInventory
                        int deliveredQty = 0;
                        // The delivered quantity comes from the per-inventory figure when that
                        // mode is on, and otherwise from delivery scans for this wearer
                        // employment.
                        if (isDeliveredQtyPerInventory) {
                            deliveredQty = wInventory.getDeliveredQtyPerInventory();
                        } else {
                            deliveredQty = pdDeliveryScan.getRealDeliveredQty(
                                    wInventory.getWearerEmployment().getID(),
                                    invoiceHeader.getCustomer().getID(),
                                    wInventory.getProduct().getID(),
                                    wInventory.getSizeDefinition().getID(),
                                    plpc.getFinishingMethod().getID(),
                                    false,
                                    deliveryNotes);
                        }
                        custInvGen.writeDebugMessage(6, "Delqty=" + deliveredQty);
                        int billedQty = 0;
                        // The base is changes per week, or the old value for a charged replaced
                        // inventory, or 0 for a replaced one not charged. A pending swing suit
                        // adds 1, and overuse raises the base to the delivered quantity. Example:
                        // 5 changes plus a swing suit give 6, and 8 delivered with overuse give 8.
                        if ((plpc.getBillingMethod() == 1) && plpc.isChangesPerWeek()) {
                            billedQty = ("Y".equals(wInventory.getReplStillToBeCharged())
                                    ? (chargeReplacedProduct ? wInventory.getOldChangesPerWeek() : 0)
                                    : wInventory.getChangesPerWeek());
                            if (wInventory.getSwingSuitStatus() == WearerInventory.SWING_SUIT_CHARGE_NEXT_INVOICE) {
                                //extra charge for the swing suit
                                billedQty++;
                                hasInvoicedSwingSuit = true;
                            }
                            //charge also the extra delivered pieces
                            if (plpc.isChargeOverUse() && (billedQty < deliveredQty)) {
                                billedQty = deliveredQty;
                            }

                        } else if (plpc.getBillingMethod() == 3) {
                            if (plpc.getInventoryBillingType() == 1) {
                                // Inventory type 1 bills net circulation, or max inventory on a
                                // type 9 invoice with zero circulation. Example: circulation 10
                                // and loss 2 bill 8. Type 2 bills max inventory, or the old max
                                // when replaced and charged.
                                billedQty += (invoiceHeader.getInvoiceType() == 9
                                        && wInventory.getCircInventory() == 0
                                        ? wInventory.getMaxInventory()
                                        : wInventory.getCircInventory() - wInventory.getLossChargedQty());

                            } else if (plpc.getInventoryBillingType() == 2) {
                                billedQty += ("Y".equals(wInventory.getReplStillToBeCharged())
                                        ? (chargeReplacedProduct ? wInventory.getOldMaxInventory() : 0)
                                        : wInventory.getMaxInventory());
                            }

                            //extra bill for swing suits.
                            if (wInventory.getSwingSuitStatus() == WearerInventory.SWING_SUIT_CHARGE_NEXT_INVOICE
                                    && plpc.getBillingMethod() == 1) {
                                billedQty++;
                                hasInvoicedSwingSuit = true;
                            }
                        }

                        if (plpc.getBillingMethod() == 2 && plpc.getInventoryBillingType() == 2) {
                            // Billing method 2 with inventory type 2 takes its quantity from the
                            // max-inventory calculator, replacing anything computed above.
                            RentBasedOnMaxInventoryCalculator calculator = Main.getBean(RentBasedOnMaxInventoryCalculator.class);
                            billedQty = calculator.calcMinQtyOnMaxInventoryBM2(invoiceHeader, plpc, wInventory, deliveredQty);
                        }
                        
                        tempDelStopDefined = false;
                        // A company-wide temporary stop zeroes the quantity but still lets a line
                        // be built.
                        if (bm2TemporaryStopRentSetting == 1
                                && custInvGen.getSettingOrModule().isDeliveryDaysUS()) {
                            tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(),
                                    plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                    -1, invoiceHeader.getInvoiceDate());
                            if (tempDelStopDefined) {
                                billedQty = 0;
                            }
                        }

                        // An inventory-specific price wins. Otherwise rent types 1, 5 and 7 use
                        // slot 2, or a special-size rent price when that module applies. Type 2
                        // uses the changes-per-week price. Any other case keeps -999.
                        double price = wInventory.getActualPrice() != null ? wInventory.getActualPrice().getPrice() : -999;
                        if (price == -999) {
                            if (plpc.getRentType(hasUnderUse) == 1
                                    || plpc.getRentType(hasUnderUse) == 5
                                    || plpc.getRentType(hasUnderUse) == 7) {
                                if (custInvGen.getSettingOrModule().isModuleChargeSpecialSize() && pdPrices.shouldChargeSpecialRentPrice(customer.getID())) {
                                    // A copy carries the wearer's size into the price lookup
                                    // without altering the shared plpc.
                                    ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
                                    plpcCopy.setSizeDefinition(wInventory.getSizeDefinition());
                                    grp = pdPrices.findRentPrice(plpcCopy, invoiceHeader.getInvoiceDate());
                                    if (grp != null) {
                                        price = grp.getPrice();
                                    }  //otherwise price stays -999
                                } else {
                                    price = plpc.getCurrentPriceValue(2);
                                    grp = plpc.getCurrentPrice(2);
                                }
                            }
                            if (plpc.getRentType(hasUnderUse) == 2) {
                                changesPerWeek = (chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged())
                                        ? wInventory.getOldChangesPerWeek()
                                        : wInventory.getChangesPerWeek());
                                grp = pdPrices.findChangesPerWeekPrice(2, changesPerWeek,
                                        customer.getID(), plpc.getProduct().getID(),
                                        wInventory.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                        invoiceHeader.getInvoiceDate(),
                                        custInvGen.getSettingOrModule().getChangesPerWeekPricing() == 0,
                                        true,
                                        false);
                                if (grp != null) {
                                    price = grp.getPrice();
                                }
                            }
                        }
                        double discount = plpc.getCurrentDiscountValue(2);

                        //Under "Invoice per each wearer if Standard rent pricing is entered"
                        //the quantity and prices are checked, while under the "special"
                        //we will invoice anyway.
                        boolean dataOk = true;
                        if (customer.getGarmentRentSpecification() == 1) {
                            // Validation that can reject a line applies only to specification 1;
                            // specification 2 lines pass unless the rent-stop rule below applies.
                            dataOk = invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                                    price, billedQty, "Rent", customer.getNumber());
                        }
                        // Under the WMU setting, a specification 2 inventory inside a rent stop is
                        // not invoiced when the wearer has another employment during that stop.
                        if (forCompanyWMU && customer.getGarmentRentSpecification() == 2 //
                            && hasTempRentStop && pdWearerInventory.existsOtherWearerInvEmployment( // 
                                    wInventory.getWearerEmployment().getID(), //
                                    invoiceHeader.getInvoiceDate(), //
                                    tempStartDate, // 
                                    tempEndDate //
                            )
                        ) {
                            dataOk = false;
                        }
                        if (dataOk) {
                            
                            invoiceEntities.getSizeDefinitionFromList(wInventory.getSizeDefinition());
                            invoiceLineUtilityBean.updateStrDescription(wInventory.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
                            if (isDeliveredQtyPerInventory) {
                                processedWearerInventoriesForDeliveredQty.add(wInventory);
                            }
                            if (wInventory.getSwingSuitStatus() == WearerInventory.SWING_SUIT_CHARGE_NEXT_INVOICE && plpc.getBillingMethod() == 1) {
                                processedWearerInventories.add(wInventory);  //keep track of the processed swing suits
                            }
                            // Negative quantities (for example loss above circulation) are clamped
                            // to 0 before the line is built, while the quantity tests above still
                            // used the raw value.
                            if (billedQty < 0) {
                                billedQty = 0;
                            }
                            InvoiceLineProduct prodInvLine = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(),//
                                    wInventory.getSizeDefinition(), //size of the wearer inventory
                                    plpc.getFinishingMethod(),
                                    plpc.getCustomCode(),
                                    (forCompanyWMU && hasTempRentStop) ? "RENT STOP SINCE " + (ABSStringUtils.getABSDateFormatted(session.getLocale(), tempStartDate)) : plpc.getCustomDescription(),
                                    plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                    price,
                                    discount,
                                    deliveredQty, // delivered qty
                                    billedQty, // rent qty
                                    getInventoryQtyBasedOnConditions(invoiceHeader, plpc, chargeReplacedProduct, wInventory), // inv qty
                                    custInvGen.getSettingOrModule().isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1, //extend
                                    taxGroup,
                                    specialCharges,
                                    custSpecChargeAmounts,
                                    plpc.getCurrentPriceValue(3),
                                    true,
                                    plpc.getProcessBU_ID(), plpc, hasInvoicedSwingSuit);

                            // Lines inside a temporary rent stop are described as stopped and are
                            // never extended, regardless of the extend rule passed in.
                            if (forCompanyWMU && hasTempRentStop) {
                                prodInvLine.setExtend(false);
                            }

                            ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
                            plpcCopy.setSizeDefinition(wInventory.getSizeDefinition());
                            setSpecialSizeGroupPrice(prodInvLine, plpcCopy, invoiceHeader, 2);

                            if (customer.getGarmentRentSpecification() == 1) {
                                prodInvLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
                                invoiceHeader.getInvoiceLines().add(prodInvLine);
                                createInvoicePriceAuditInfoProduct(invoiceHeader, plpc, prodInvLine, grp, price, changesPerWeek);
                            } else {
                                // Specification 2 looks for the wearer's existing line at this
                                // column's line number. With the same code, the new totals are
                                // merged into that line, its size is cleared, and the new line is
                                // not appended or audited. With a different code, the new line is
                                // inserted there sharing the number. With no match, it gets a new
                                // number.
                                int matchLine = invoiceLineUtilityBean.findMatchingLineNumber(custInvGen.getSettingOrModule(),
                                        wInventory.getWearerEmployment(), invoiceHeader.getInvoiceLines(),
                                        custInvGen.getSettingOrModule().getLineNoForColumn()[plpc.getProduct().getInvoiceColumn()],
                                        plpc.getProduct().getID());
                                if (matchLine != -1) {
                                    InvoiceLineProduct prodInvLineParent = (InvoiceLineProduct) invoiceHeader.getInvoiceLines().get(matchLine);
                                    prodInvLine.setLineNumber(prodInvLineParent.getLineNumber());
                                    if (prodInvLine.getCode().equals(prodInvLineParent.getCode())) { // different prices for same product
                                        prodInvLineParent.setSizeDefinition(null);
                                        prodInvLineParent.setBilledQty(prodInvLineParent.getBilledQty() + prodInvLine.getBilledQty());
                                        prodInvLineParent.setAmount(prodInvLineParent.getAmount() + prodInvLine.getAmount());
                                        prodInvLineParent.setDeliveredQty(prodInvLineParent.getDeliveredQty() + prodInvLine.getDeliveredQty());
                                        prodInvLineParent.setInventoryQty(prodInvLineParent.getInventoryQty() + prodInvLine.getInventoryQty());
                                        // The merged line takes the new price only when it had
                                        // none, so the first non-zero price is kept.
                                        if (prodInvLineParent.getPrice() == 0) {
                                            prodInvLineParent.setPrice(prodInvLine.getPrice());
                                        }
                                    } else { // different products even with the same lineNumber
                                        invoiceHeader.getInvoiceLines().add(matchLine, prodInvLine);
                                        createInvoicePriceAuditInfoProduct(invoiceHeader, plpc, prodInvLine, grp, price, changesPerWeek);
                                    }
                                } else {
                                    prodInvLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
                                    invoiceHeader.getInvoiceLines().add(prodInvLine);
                                    createInvoicePriceAuditInfoProduct(invoiceHeader, plpc, prodInvLine, grp, price, changesPerWeek);
                                }
                                // Specification 2 lines show the configured description of the
                                // product's invoice column.
                                prodInvLine.getProduct().setShortDescription(custInvGen.getSettingOrModule().getDescColumn()[plpc.getProduct().getInvoiceColumn()]);
                            }

                            // The subtype stores the garment rent specification, so specification
                            // 1 and 2 lines can be told apart later.
                            prodInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
                           if (wInventory.getWearerEmployment() != null) {
                                pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInventory.getWearerEmployment());
                            }  
                            prodInvLine.setWearerEmployment(wInventory.getWearerEmployment());
                            prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());
                            //rent line done, now charge the custom garment line, if necessary
                            if (isSetForCustomGarmentCharge //
                                && (plpc.getProduct().isCustomGarmentCharge() //
                                || (wInventory.getEmblemTemplate() != null && wInventory.getEmblemTemplate().isEmbroidery())) && plpc.getResidualValueScheme() != null //
                                && billedQty > 0 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
                            ) {
                                custInvGen.writeDebugMessage(4, "CREATE CUSTOM GARMENT CHARGE LINE");

                                InvoiceLineProduct ilCGC = createCustomGarmentChargeLine( //
                                        invoiceEntities, //
                                        invoiceHeader, //
                                        specialCharges, //
                                        custSpecChargeAmounts, //
                                        billedQty, //
                                        plpc, //
                                        wInventory //
                                );

                                ilCGC.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());

                                invoiceHeader.getInvoiceLines().add(ilCGC);
                            }

                        }
                    }
                    // Removal happens for every inventory that passed the filter and was not
                    // skipped by continue, including those not billed because of stops or checks.
                    it.remove();
                }
            }
            // After the loop, the inactive replaced inventories of this plpc are marked "N". The
            // shrunken list then replaces the customer's collection so that later plpcs skip
            // handled inventories.
            updateInactiveReplacedNoLongerToBeCharged(plpc);
            custInvGen.reduceDataToProcess(CustomerCollection.WEARERINVENTORIES, wearerInventories);
        } else if (customer.getGarmentRentSpecification() == 4) {
            //one invoice line for all the wearer inventories of the plpc
            int billedQty = 0;
            int inventory = 0;
            int deliveredQty = 0;
            Iterator it = wearerInventories.iterator();
            boolean haveWInvSameTempRentStop = true;
            boolean hasTempRentStop = false;
            // Starts false only under the WMU setting and becomes true once a matching inventory
            // has no current stop. Outside WMU, stops never block the line.
            boolean existWInvWithoutTempRentStop = true;
            if (custInvGen.getSettingOrModule().isForCompanyWMU()) {
                existWInvWithoutTempRentStop = false;
            }
            Date prevTempStartDate = null;
            Date prevTempEndDate = null;
            while (it.hasNext()) {
                WearerInventory wInventory = (WearerInventory) it.next();
                custInvGen.writeDebugMessage(6, "WInventory= Product=" + wInventory.getProduct().getID()
                        + ", Size=" + wInventory.getSizeDefinition().getID()
                        + ", FinMethod=" + wInventory.getFinishingMethod().getID());
                // The filter differs from specifications 1 and 2: invoice type 9 counts only with
                // inventory type 1, AUS only for billing method 3 with type 2, and billing method
                // 1 always passes the circulation test.
                if (invoiceLineUtilityBean.lineBelongToPLPC(plpc, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod())
                        && ((wInventory.getCircInventory() != 0)
                        || (plpc.getInventoryBillingType() == 1 && invoiceHeader.getInvoiceType() == 9)
                        || (isAUS && plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 2)
                        || plpc.getBillingMethod() == 1)
                        && (!chargeReplacedProduct || (chargeReplacedProduct && ((wInventory.getReplStillToBeCharged() == null) || ("Y".equals(wInventory.getReplStillToBeCharged())))))) {
                    hasTempRentStop = false;
                    boolean tempDelStopDefined = false;
                    if (plpc.getBillingMethod() == 3) {
                        tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(),
                                wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(),
                                wInventory.getWearerEmployment().getDistributionPoint().getID(), invoiceHeader.getInvoiceDate());
                    }
                    boolean considerLine = true;
                    if ("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct) {
                        long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
                        if (replWiID > 0) {
                            // Here a replaced inventory counts only when its replacement has no
                            // invoicable items in circulation. When it does not count, its flag is
                            // updated and stored as in the per-wearer branch.
                            considerLine = !pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceHeader.getInvoiceDate());

                            if (!considerLine) {
                                if ((wInventory.getMaxInventory() > 0 && wInventory.getOldMaxInventory() > 0
                                        && wInventory.getOldMaxInventory() != wInventory.getMaxInventory())
                                        || (wInventory.getChangesPerWeek() > 0
                                        && wInventory.getOldChangesPerWeek() > 0
                                        && wInventory.getChangesPerWeek() != wInventory.getOldChangesPerWeek())) {
                                    wInventory.setReplStillToBeCharged(null);
                                } else {
                                    wInventory.setReplStillToBeCharged("N");
                                }
                                pdWearerInventory.updateReplStillToBeCharged(Arrays.asList(wInventory));
                            }
                        }
                    }

                    if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && considerLine) {
                        considerLine = wInventory.getCircInventory() - wInventory.getLossChargedQty() > 0;
                        if (!considerLine) {
                            custInvGen.writeDebugMessage(6, "    WInv not considered because CircInventory(" + wInventory.getCircInventory()
                                    + ") <= ReturnedQty (" + wInventory.getLossChargedQty() + ")");
                        } else {
                            considerLine = pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
                            if (!considerLine) {
                                custInvGen.writeDebugMessage(6, "     WInv not considered because there is no unique or non unique item in circulation issued based on it");
                            }
                        }
                    }

                    if (hasWInvInvoicableItemsInCirculation(plpc)) {
                        considerLine = pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
                        if (!considerLine) {
                            custInvGen.writeDebugMessage(6, "     WInv not considered because there is no unique or non unique item in circulation issued based on it");
                        }
                    }

                    if (custInvGen.getSettingOrModule().isForCompanyWMU()) {
                        tempStartDate = wInventory.getTemporaryRentStopStartDate();
                        tempEndDate = wInventory.getTemporaryRentStopEndDate();
                        // Stop dates differing from those of the previous matching inventory clear
                        // the "same stop" flag; null dates on either side are not compared.
                        if ((prevTempStartDate != null && tempStartDate != null
                                && ABSDateUtils.compareSQLDates(tempStartDate, prevTempStartDate) != 0)
                                || (prevTempEndDate != null && tempEndDate != null
                                && ABSDateUtils.compareSQLDates(tempEndDate, prevTempEndDate) != 0)) {
                            haveWInvSameTempRentStop = false;
                        }
                        if ((tempStartDate != null && tempEndDate != null) && (ABSDateUtils.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate()) <= 0)
                                && (ABSDateUtils.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate()) >= 0)) {
                            hasTempRentStop = true;
                        } else {
                            existWInvWithoutTempRentStop = true;
                        }
                        prevTempStartDate = tempStartDate;
                        prevTempEndDate = tempEndDate;
                    }
                    // Stopped inventories and those under a delivery stop add nothing to the
                    // totals but are still removed below.
                    if (considerLine && !hasTempRentStop && !tempDelStopDefined) {
                        int deliveredQtyA = 0;
                        if (isDeliveredQtyPerInventory) {
                            deliveredQtyA = wInventory.getDeliveredQtyPerInventory();
                        } else {
                            deliveredQtyA = pdDeliveryScan.getRealDeliveredQty(
                                    wInventory.getWearerEmployment().getID(),
                                    invoiceHeader.getCustomer().getID(),
                                    wInventory.getProduct().getID(),
                                    wInventory.getSizeDefinition().getID(),
                                    plpc.getFinishingMethod().getID(),
                                    false,
                                    deliveryNotes);
                        }
                        custInvGen.writeDebugMessage(6, "Delqty=" + deliveredQtyA);
                        // Example with overuse: changes 3 and 4 with deliveries 5 and 4 give 3 +
                        // (5 − 3) + 4 = 9.
                        if ((plpc.getBillingMethod() == 1) && plpc.isChangesPerWeek()) {
                            billedQty += (chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged())
                                    ? wInventory.getOldChangesPerWeek()
                                    : wInventory.getChangesPerWeek());
                            if (plpc.isChargeOverUse() && (wInventory.getChangesPerWeek() < deliveredQtyA)) {
                                billedQty += deliveredQtyA - wInventory.getChangesPerWeek();
                            }
                        } else if (plpc.getInventoryBillingType() == 1) {
                            billedQty += (invoiceHeader.getInvoiceType() == 9
                                    && wInventory.getCircInventory() == 0
                                    ? wInventory.getMaxInventory()
                                    : wInventory.getCircInventory() - wInventory.getLossChargedQty());
                        } else if (plpc.getInventoryBillingType() == 2) {
                            billedQty += (chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged())
                                    ? wInventory.getOldMaxInventory()
                                    : wInventory.getMaxInventory());
                        }
                        // The inventory total is net circulation (circulation minus loss) summed
                        // over the considered inventories.
                        inventory += wInventory.getCircInventory() - wInventory.getLossChargedQty();
                        deliveredQty += deliveredQtyA;
                    }
                    it.remove();
                    if (isDeliveredQtyPerInventory) {
                        processedWearerInventoriesForDeliveredQty.addAll(wearerInventories);
                    }
                }
            }
            updateInactiveReplacedNoLongerToBeCharged(plpc);
            custInvGen.reduceDataToProcess(CustomerCollection.WEARERINVENTORIES, wearerInventories);
            // Billing method 3 with any other inventory type bills the plpc's circulating
            // inventory instead of the summed quantity.
            if (plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() != 1
                    && plpc.getInventoryBillingType() != 2) {
                billedQty = plpc.getInventoryInCirc();
            }
            boolean tempDelStopDefined = false;
            if (bm2TemporaryStopRentSetting == 1 && custInvGen.getSettingOrModule().isDeliveryDaysUS()) {
                tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(),
                        plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                        -1, invoiceHeader.getInvoiceDate());
                if (tempDelStopDefined) {
                    billedQty = 0;
                }
            }
            // Rent types 1 and 5 use slot 2. Type 2 looks up the price for one change per week.
            // Any other type leaves -999 for checkInvoiceLineData to judge.
            double price = -999;
            if (plpc.getRentType(hasUnderUse) == 1 || plpc.getRentType(hasUnderUse) == 5) {
                price = plpc.getCurrentPriceValue(2);
            }
            if (plpc.getRentType(hasUnderUse) == 2) {
                GenericRentPrice grp = pdPrices.findChangesPerWeekPrice(2, 1, customer.getID(),
                        plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                        plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), false,
                        custInvGen.getSettingOrModule().isSetPricePerChange(), false);
                if (grp != null) {
                    price = grp.getPrice();
                }
            }
            double discount = plpc.getCurrentDiscountValue(2);
            // The summary line needs valid data and either an inventory without a current stop or
            // one identical stop for all inventories.
            if (invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                    price, billedQty, "Rent", customer.getNumber()) && (existWInvWithoutTempRentStop || haveWInvSameTempRentStop)) {
                // tempStartDate holds the dates of the last matching inventory read under WMU and
                // stays null otherwise, so only WMU can mark the summary line as stopped.
                if (tempStartDate != null && tempEndDate != null
                        && ABSDateUtils.compareSQLDates(tempStartDate, invoiceHeader.getInvoiceDate()) <= 0
                        && ABSDateUtils.compareSQLDates(tempEndDate, invoiceHeader.getInvoiceDate()) >= 0) {
                    hasTempRentStop = true;
                }
                InvoiceLineProduct prodInvLine = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(),
                        plpc.getSizeDefinition(),
                        plpc.getFinishingMethod(),
                        plpc.getCustomCode(),
                        (forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop) ? "RENT STOP SINCE " + (ABSStringUtils.getABSDateFormatted(session.getLocale(), tempStartDate)) : plpc.getCustomDescription(),
                        plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                        price,
                        discount,
                        deliveredQty, // delivered qty
                        billedQty, // rent qty
                        inventory, // inv qty
                        custInvGen.getSettingOrModule().isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1, //extend
                        taxGroup,
                        specialCharges,
                        custSpecChargeAmounts,
                        plpc.getCurrentPriceValue(3),
                        true,
                        plpc.getProcessBU_ID(), plpc, false);
                prodInvLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
                invoiceHeader.getInvoiceLines().add(prodInvLine);
                prodInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
                // The summary line belongs to no single wearer, so its wearer employment is
                // cleared.
                prodInvLine.setWearerEmployment(null);
                prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());
                if (forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop) {
                    prodInvLine.setExtend(false);
                }
                createInvoicePriceAuditInfoProduct(invoiceHeader, plpc, prodInvLine, price, 2);
            }
        }
        // Both branches hand their processed lists to the shared InvoiceEntities; the swing-suit
        // list is filled only by specifications 1 and 2.
        invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventoriesForDeliveredQty().addAll(processedWearerInventoriesForDeliveredQty);
        invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventories().addAll(processedWearerInventories);
    }

    /**
     * @param plpc
     * @return if for plpc there should be checked the entities in circulation
     */
    private boolean hasWInvInvoicableItemsInCirculation(ProductListPerCustomer plpc) {
        // True only for merchandise type 2 billed by method 3 with inventory type 1 or 2, or by
        // method 2 with inventory type 2.
        return ((plpc.getProduct().getTypeOfMerchandise() == 2) && //
                ((plpc.getBillingMethod() == 3 && (plpc.getInventoryBillingType() == 1 //
                || plpc.getInventoryBillingType() == 2))//
                || (plpc.getBillingMethod() == 2 && plpc.getInventoryBillingType() == 2)));
    }

    /**
     * @param invoiceHeader
     * @param plpc
     * @param chargeReplacedProduct: system setting to see if the replaced should be charged
     * @param wInventory
     * @return the inventory quantity, depending on the billing method, the invoice type
     * and the replaced state
     */
    private int getInventoryQtyBasedOnConditions(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
            boolean chargeReplacedProduct, WearerInventory wInventory) {
        // For billing method 1 at the PCO company, this returns max inventory (the old max for
        // charged replaced items). Otherwise it returns max inventory for billing method 2 with
        // type 2, or on a type 9 invoice with zero circulation, and net circulation in all other
        // cases. Example: circulation 6 and loss 1 give 5.
        return (plpc.getBillingMethod() == 1 && CustomerCode.PCO.getCode().equalsIgnoreCase(getCompanyShortName())
                ? (chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged())
                ? wInventory.getOldMaxInventory()
                : wInventory.getMaxInventory())
                : (plpc.getBillingMethod() == 2 && plpc.getInventoryBillingType() == 2)
                || (invoiceHeader.getInvoiceType() == 9 && wInventory.getCircInventory() == 0)
                ? wInventory.getMaxInventory()
                : wInventory.getCircInventory() - wInventory.getLossChargedQty());

    }



    /**
     * Builds a line-type-34 charge spreading the slot-3 price over the residual scheme's
     * calculation weeks. Zero discount and zero delivered quantity are passed, and billedQty goes
     * in both the rent and inventory positions, following the argument order of the other
     * createProductInvoiceLineUS calls. The line is always extended, and the caller numbers and
     * appends it.
     */
    private InvoiceLineProduct createCustomGarmentChargeLine( //
            InvoiceEntities invoiceEntities,//
            InvoiceHeader invoiceHeader,//
            List specialCharges, //
            Map<SpecialCharge, Double> map, //
            int billedQty,//
            ProductListPerCustomer plpc,//
            WearerInventory wInventory
    ) throws ServerArchipelException {
        Double price = -999d;
        // A missing slot-3 price or zero calculation weeks leaves -999, which also avoids dividing
        // by zero. Example: 52.00 over 26 weeks, rounded to the currency's decimals, gives 2.00
        // per invoice.
        if (plpc.getCurrentPriceValue(3) != -999 && plpc.getResidualValueScheme().getCalculationWeeks() != 0) {
            price = ABSNumberUtils.round(plpc.getCurrentPriceValue(3) / plpc.getResidualValueScheme().getCalculationWeeks(), invoiceHeader.getCurrency().getDecimals());
        }

        InvoiceLineProduct invoiceLine = createProductInvoiceLineUS(
                invoiceEntities.getInvoiceLineTypes().get(34),
                invoiceHeader,
                plpc.getProduct(),
                wInventory.getSizeDefinition(), //size of the wearer inventory
                plpc.getFinishingMethod(),
                plpc.getCustomCode(),
                plpc.getCustomDescription(),
                plpc.getBillingMethod(),
                0,
                price,
                0,
                0,
                billedQty,
                billedQty,
                true, //extend
                taxGroup,
                specialCharges,
                map,
                0,
                true,
                plpc.getProcessBU_ID(), plpc, false);
        invoiceLine.setWearerEmployment(wInventory.getWearerEmployment());

        ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
        plpcCopy.setSizeDefinition(wInventory.getSizeDefinition());
        setSpecialSizeGroupPrice(invoiceLine, plpcCopy, invoiceHeader, 2);

        // The tax type is taken from line type 34 so the charge is taxed as that line type rather
        // than as rent.
        invoiceLine.setTaxType(invoiceEntities.getInvoiceLineTypes().get(34).getTaxType());

        return invoiceLine;
    }

    /**
     * Plain billing method 1 rent: the quantity comes from the plpc's standard delivery lines
     * fetched through InvoiceEntities. bExtend and delSchemeCode come from the inherited
     * standardDeliveryLines field, and no soil data is attached.
     */
    @Override
    protected int doProcess_BM1(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
            InvoiceEntities invoiceEntities) throws ServerArchipelException {
        custInvGen.writeDebugMessage(4, "Rent price normal");
        int billQuantity = iLR_UtilityBean.calculateRentQtyFromSDL(custInvGen, invoiceHeader.getInvoiceDate(),
                invoiceEntities.getStandardDeliveryLines(custInvGen, invoiceHeader, plpc));

        bExtend = iLR_UtilityBean.isDelivered(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
        delSchemeCode = iLR_UtilityBean.calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
        createRentLine(plpc, invoiceHeader, invoiceEntities, null, billQuantity);
        return billQuantity;
    }


    @Override
    protected String getInvoiceLineGeneratorName() {
     return AbstractInvoiceLineGenerator_PLPCbased.InvoiceLineGenerator.RENT.getName();
    }

    
    /**
     * Marks the inactive replaced wearer inventories of the plpc as no longer to be charged.
     * @param plpc
     * @throws ServerArchipelException
     */
    private void updateInactiveReplacedNoLongerToBeCharged( ProductListPerCustomer plpc) throws ServerArchipelException {
        // Replaced wearer inventories of this plpc are flagged "N" and marked for storing, then
        // persisted in one batch, only when at least one inventory matched.
        ArrayList<WearerInventory> replacedWI = (ArrayList<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.INACTIVE_REPLACED_NO_LONGER_CHARGED_WI);
        ArrayList<WearerInventory> wiToProcess = new ArrayList<>();
        
        for(WearerInventory wi: replacedWI){
            if (invoiceLineUtilityBean.lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod())){
                wi.setReplStillToBeCharged("N");
                wi.setStoreReplStillToBeCharged(true);
                wiToProcess.add(wi);
            }
        }
        if (!wiToProcess.isEmpty()) {
            pdWearerInventory.updateReplStillToBeCharged(wiToProcess);
        }
    }
}
