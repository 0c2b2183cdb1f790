/*
 * Creates garment insurance invoice lines for a customer, but only when line type 11 is defined,
 * the customer has garment insurance and none of image care, garment rent stop or budget
 * protection is active. The customer's insurance price type decides the route. Type 0 produces a
 * single customer-level line whose quantity comes from an inventory count. Any other type produces
 * one line per product, size and finishing method taken from the INSURANCELINES_PER_PSFM
 * collection. Those lines are priced either from the customer's product price list with a general
 * price as fallback, or grouped by general insurance price. The inherited specialCharges and
 * custSpecChargeAmounts fields are filled first and passed down to every line created.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.garment.PDSQItemInCirculation;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineGarmentInsurance extends InvoiceLineEasyCare {

    private PDUniqueItem pdUniqueItem;
    private PDSQItemInCirculation pdSQItemInCirculation;

    InvoiceLineGarmentInsurance() {
        super(11, 0);
    }

    @Override
    public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        Customer customer = invoiceHeader.getCustomer();

        boolean createInsuranceLine = (isInvoiceLineTypeDefined(11))
                && (customer.getGarmentInsurance() != 0)
                && !settingsAndModules.isModuleImageCare()
                && !invoiceEntities.isGarmentRentStop()
                && !settingsAndModules.isModuleBudgetProtection();

        if (!createInsuranceLine) {
            return;
        }

        // Loads this customer's special charge amounts into the inherited field before any line is
        // built, because every creation path passes them on.
        custSpecChargeAmounts = (HashMap) invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer());
        custInvGen.writeDebugMessage(2, "CREATE INSURANCE LINES ");
        createInsuranceLines(customer, invoiceHeader);
    }

    private void createInsuranceLines(Customer customer, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Picks the special charges attached to line type 11 for this customer.
        specialCharges = invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(11);
        if (customer.getInsurancePriceType() == 0)
        {
            int invInCirc = 0;
            int invoiceInsuranceMethod = settingsAndModules.getInvoiceInsuranceMethod();
            // With US delivery days, inventory is counted only when the customer is billed on the
            // invoice date; otherwise the quantity stays 0 and no line is made. Method 1 counts
            // in-circulation inventory and any other method counts maximum inventory. Both then
            // subtract the countCOGGarmentsInCirc result, called with a different flag in each
            // branch.
            if (settingsAndModules.isDeliveryDaysUS()) {
                if (custInvGen.isBilledOnDay(customer, invoiceHeader.getInvoiceDate())) {
                    if (invoiceInsuranceMethod == 1) {
                        invInCirc = pdWearerInventory.getInCircInventory(customer.getID(), invoiceHeader.getInvoiceDate());
                        invInCirc = (int) (invInCirc - (pdUniqueItem.countCOGGarmentsInCirc(customer.getID(), invoiceHeader.getInvoiceDate(), false)));
                    } else {
                        invInCirc = pdWearerInventory.getMaxInventory(customer.getID(), invoiceHeader.getInvoiceDate());
                        invInCirc = (int) (invInCirc - (pdUniqueItem.countCOGGarmentsInCirc(customer.getID(), invoiceHeader.getInvoiceDate(), true)));
                    }
                }
            } else {
                //Calculate insurance inventory
                if (!invoiceEntities.isOtherGenerateInvoiceForThisWeek()) {
                    // Reached only when no other invoice is generated for this week, so on repeat
                    // weeks the quantity stays 0 and no line is created.
                    if (invoiceInsuranceMethod == 1) {
                        invInCirc = pdSQItemInCirculation.getInCircInventoryForCustomer(customer.getID(), invoiceHeader.getInvoiceDate());
                    } else {
                        invInCirc = pdSQItemInCirculation.getMaxInventoryForCustomer(customer.getID(), invoiceHeader.getInvoiceDate());
                    }
                }
            }

            // A subtraction can go negative; for example, 5 in inventory minus 8 gives -3, which
            // is clamped to 0 so that no line is created.
            if (invInCirc < 0) {
                invInCirc = 0;
            }

            if (invInCirc != 0) {
                custInvGen.writeDebugMessage(3, "Create insurance line, qty =" + invInCirc);
                // The last two arguments are null in the customer-level route.
                createInsuranceLine_PricePerCustomer(invInCirc, customer, invoiceHeader, specialCharges, custSpecChargeAmounts, null, null);
            }
        } else {
            ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM = (ArrayList<CustomerProdSizeFM>) custInvGen.getInitialCollection(CustomerCollection.INSURANCELINES_PER_PSFM);
            // A null or empty collection creates no product-level lines.
            if ((insuranceLinesPerPSFM != null) && !insuranceLinesPerPSFM.isEmpty()) {
                if (settingsAndModules.isModuleCustomerInsurancePriceProduct()) {
                    custInvGen.writeDebugMessage(2, "Create plpc insurance lines");
                    for (CustomerProdSizeFM customerProdSizeFM : insuranceLinesPerPSFM) {
                        // First tries the insurance price from the customer's product price list
                        // for this exact product, size, finishing method, date and customer.
                        GenericPrice price = pdPrices.findPLPCInsurancePriceForInvoiceLines(customerProdSizeFM.getCustomer().getID(), customerProdSizeFM.getProduct().getID(), customerProdSizeFM.getSizeDefinition().getID(), customerProdSizeFM.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate());
                        if (price != null) {
                            createInsuranceLine_PricePerProduct(customer, invoiceHeader,
                                    customerProdSizeFM.getProduct(),
                                    customerProdSizeFM.getSizeDefinition(),
                                    customerProdSizeFM.getFinishingMethod(),
                                    customerProdSizeFM.getQty(),
                                    price.getPrice(), specialCharges, custSpecChargeAmounts);
                            // After the line is created, the header's lines are scanned for the
                            // one whose number equals the last line number. The first match has
                            // its subtype and descriptions replaced with the insurance info. If
                            // validation rejected the line, no new line was added by this call.
                            List<InvoiceLine> invoiceLines = invoiceHeader.getInvoiceLines();
                            for (InvoiceLine invoiceLine : invoiceLines) {
                                if (invoiceLine.getLineNumber() == invoiceEntities.getLastLineNumber()) {
                                    InfoForInsuranceLineDTO infoForInsuranceLine = invoiceLineUtilityBean.getInfoForInsurance(
                                            invoiceEntities, custInvGen, invoiceHeader.getCustomer().getLanguage(),
                                            invoiceHeader.getCustomer().getGarmentInsurance(),
                                            0);
                                    int invLineSubType = infoForInsuranceLine.getInvLineSubType();
                                    String description = infoForInsuranceLine.getDescription();
                                    invoiceLine.setInvoiceLineSubType(invLineSubType);
                                    invoiceLine.setDescription(description);
                                    invoiceLine.setInvoicelineSubTypeDescription(description);
                                    break;
                                }
                            }
                        } else {
                            // Falls back to general price type 9. The lookup is done twice, and -1
                            // stands for no price. A found price of 0 still creates a line because
                            // the test is >= 0.
                            double generalInsurancePrice = pdPrices.findPrice(9, customerProdSizeFM, invoiceHeader.getInvoiceDate(), false) != null ? pdPrices.findPrice(9, customerProdSizeFM, invoiceHeader.getInvoiceDate(), false).getPrice() : -1;
                            if (generalInsurancePrice >= 0) {
                                createInsuranceLine_PricePerProduct(customer, invoiceHeader,
                                        customerProdSizeFM.getProduct(),
                                        customerProdSizeFM.getSizeDefinition(),
                                        customerProdSizeFM.getFinishingMethod(),
                                        customerProdSizeFM.getQty(),
                                        generalInsurancePrice, specialCharges, custSpecChargeAmounts);
                            }
                        }
                    }
                } else {
                    // Without the customer insurance price product module, quantities are pooled
                    // per general insurance price instead of being priced item by item.
                    createInsuranceLines_PricePerProduct(insuranceLinesPerPSFM, customer, invoiceHeader, specialCharges, custSpecChargeAmounts);
                }
            }
        }
    }

    /**
     * Create insurance lines defined on product level quantity defined per
     * product, size ,finishingsmethod
     * @param insuranceLinesPerPSFM
     * @param customer
     * @param invoiceHeader
     * @param specialCharges
     * @param custSpecChargeAmounts
     * @throws obvatia.exceptions.ServerArchipelException
     */
    protected void createInsuranceLines_PricePerProduct(List<CustomerProdSizeFM> insuranceLinesPerPSFM,
                                                        Customer customer, InvoiceHeader invoiceHeader, List specialCharges,
                                                        HashMap<SpecialCharge, Double> custSpecChargeAmounts) throws ServerArchipelException {

        custInvGen.writeDebugMessage(2, "Create insurance lines defined on product level");
        //Different products could have the same price

        Hashtable insuranceInfoPerPrice = new Hashtable();

        Iterator it = insuranceLinesPerPSFM.iterator();
        while (it.hasNext()) {
            CustomerProdSizeFM custProdSizeFM = (CustomerProdSizeFM) it.next();
            GeneralInsurancePrice generalInsurancePrice = (GeneralInsurancePrice) pdPrices.findPrice(9, custProdSizeFM, invoiceHeader.getInvoiceDate(), false);
            if (generalInsurancePrice != null) {
                ArrayList currentList = (ArrayList) insuranceInfoPerPrice.get(generalInsurancePrice);
                if (currentList == null) {
                    currentList = new ArrayList();
                }
                // Putting the list back on every pass is harmless, since it is the same list
                // object that then receives the quantity.
                insuranceInfoPerPrice.put(generalInsurancePrice, currentList);
                currentList.add(custProdSizeFM.getQty());
            } else {
                // Items without a general price are still sent on with -999 as the price, so
                // checkInvoiceLineData decides whether a line results.
                createInsuranceLine_PricePerProduct(customer, invoiceHeader,
                        custProdSizeFM.getProduct(),
                        custProdSizeFM.getSizeDefinition(),
                        custProdSizeFM.getFinishingMethod(),
                        custProdSizeFM.getQty(),
                        -999,
                        specialCharges,
                        custSpecChargeAmounts);
            }
        }

        Enumeration enumIter = insuranceInfoPerPrice.keys();
        while (enumIter.hasMoreElements()) {
            GeneralInsurancePrice generalInsurancePrice = (GeneralInsurancePrice) enumIter.nextElement();
            ArrayList currentList = (ArrayList) insuranceInfoPerPrice.get(generalInsurancePrice);
            // Adds up the quantities pooled under one price; for example, 4 and 6 give one line
            // with quantity 10.
            int quantity = 0;
            Iterator itQty = currentList.iterator();
            while (itQty.hasNext()) {
                quantity += (Integer) itQty.next();
            }
            // The pooled line takes its product, size and finishing method from the price record
            // rather than from the individual items. The data is validated here and again inside
            // createInsuranceLine_PricePerProduct.
            if (invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, generalInsurancePrice.getProduct(),
                    generalInsurancePrice.getSizeDefinition(), generalInsurancePrice.getFinishingMethod(),
                    generalInsurancePrice.getPrice(),
                    quantity, "Insurance", customer.getNumber())) {
                createInsuranceLine_PricePerProduct(customer, invoiceHeader,
                        generalInsurancePrice.getProduct(),
                        generalInsurancePrice.getSizeDefinition(),
                        generalInsurancePrice.getFinishingMethod(),
                        quantity,
                        generalInsurancePrice.getPrice(), specialCharges, custSpecChargeAmounts);
            }
        }
    }

    protected void createInsuranceLine_PricePerProduct(Customer customer, InvoiceHeader invoiceHeader,
                                                       Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod, int quantity,
                                                       double price, List specialCharges, HashMap<SpecialCharge, Double> custSpecChargeAmounts) throws ServerArchipelException {

        invoiceEntities.getProductFromList(product);
        invoiceEntities.getSizeDefinitionFromList(sizeDefinition);
        invoiceEntities.getFinishingMethodFromList(finishingMethod, customer.getLanguage());

        custInvGen.writeDebugMessage(3, "Create Insurance Line Per Product " + product.getCode() + ", " + sizeDefinition.getCode() + ", " + finishingMethod.getCode());
        // If validation fails, the method returns without adding a line, and the last line number
        // is left untouched.
        if (!invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, product, sizeDefinition,
                finishingMethod, price,
                quantity, "Insurance Price", customer.getNumber())) {
            return;
        }

        /*
		 * Update the descriptions 
         */
        invoiceLineUtilityBean.updateStrDescription(product, customer.getLanguage(), invoiceEntities);
        invoiceLineUtilityBean.updateStrDescription(sizeDefinition, customer.getLanguage(), invoiceEntities);
        invoiceLineUtilityBean.updateStrDescription(finishingMethod, customer.getLanguage(), invoiceEntities);

        String code = product.getCode();
        String description = product.getStrDescription();

        // A matching customer product list entry replaces the code and description only when its
        // custom values are not blank, and it supplies the billing method, which otherwise
        // defaults to 0.
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), customer.getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID());

        if (plpc != null) {
            if ((plpc.getCustomCode() != null) && !"".equals(plpc.getCustomCode().trim())) {
                code = plpc.getCustomCode();
            }
            if ((plpc.getCustomDescription() != null) && !"".equals(plpc.getCustomDescription().trim())) {
                description = plpc.getCustomDescription();
            }
        }

        // Sets the finishing method object's price factor to 1 before the line is built.
        finishingMethod.setPriceFactor(1);

        // Looks up the process business unit ID for this customer and product and passes it to the
        // line.
        long processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), product.getID());

        InvoiceLineProduct invoiceLine = createProductInvoiceLineUS(invoiceHeader, product,
                sizeDefinition, finishingMethod, code, description,
                plpc != null ? plpc.getBillingMethod() : 0, 0, price, 0d, 0d,
                quantity, 0,
                true, taxGroup, specialCharges, custSpecChargeAmounts, 0,
                true, processBU_ID, plpc, false);
        // The line number is taken and the counter advanced only after the line is built, so the
        // last line number moves only when a line is actually appended to the header.
        invoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
        invoiceHeader.getInvoiceLines().add(invoiceLine);

    }
}
