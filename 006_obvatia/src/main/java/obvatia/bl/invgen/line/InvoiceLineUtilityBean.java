/*
 * Supplies the helper steps used while invoices are generated. It filters special charges for each
 * invoice line and keeps running totals per charge, and it resolves tax groups, insurance subtypes
 * and localized descriptions. It also sums delivered quantities from packing notes for one
 * product-list entry and builds a price per date for rent pricing. Finally, it prepares invoices
 * for Vertex tax batches, adding loss and damage lines first. Most methods delegate database work
 * to the PD* helper fields and take their context (generator settings, InvoiceEntities,
 * InvoiceHeader) from the caller. Some methods change their inputs: calculateDeliveredAmount
 * removes the packing-note lines it counts, and buildPricesPerDate temporarily changes the billing
 * method of the product-list entry.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.VertexCalculateTaxService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.comparator.ComparatorInvoiceLineSpecialCode;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.invgen.line.rent.InvoiceLineRentInvoiceEntities;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDTaxDefinition;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.billing.PDTurnoverGroup;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every bean lookup its own instance. The productGroupsPerCustomer cache and
 * the language field therefore belong to one instance and are not shared between lookups.
 */
@Service
@Scope("prototype")
public class InvoiceLineUtilityBean implements MethodObject {


    /**
     * Returned wherever a description cannot be resolved, so callers get an empty text rather than
     * null from these paths.
     */
    private static final String EMPTY_STRING = "";
    /**
     * Each PD* field below is a data-access helper that this bean uses for database reads. The
     * methods call them without null checks, so each field a method uses must be set before that
     * method runs.
     */
    private PDTaxGroup pdTaxGroup;
    private PDSizeDefinition pdSizeDefinition;
    private PDFinishingMethod pdFinishingMethod;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDProductFinishingMethod pdProductFinishingMethod;
    private PDProduct pdProduct;
    private PDProductGroup pdProductGroup;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDTaxDefinition pdTaxDefinition;
    private PDCustomerSpecialCharge pdCustomerSpecialCharge;
    private PDProductGroupPerCustomer pdProductGroupPerCustomer;
    protected ArrayList productGroups = new ArrayList();
    /**
     * Maps a ProductGroup to its loaded ProductGroupPerCustomer for fillPGDescription. Only
     * successful loads are stored, so a group with no per-customer record is queried again on
     * every call.
     */
    protected Hashtable productGroupsPerCustomer = new Hashtable();
    private PDTurnoverGroup pdTurnoverGroup;
    private PDReasonCode pdReasonCode;
    private PDCustomer pdCustomer;
    private PDUniqueItem pdUniqueItem;

    /**
     * Holds the language chosen by the most recent loadFinishingMethodFromList call: the customer
     * language if given, otherwise the session language.
     */
    protected Language language;

    // retrieve the active price lists of the invoiced customer
    public List<PriceListPerCustomer> getAllActivePriceLists(InvoiceHeader invoiceHeader, int pricetype) throws ServerArchipelException {
        // Uses the invoice end date as the reference date, so price lists that are active on that
        // day are returned. pricetype is passed through unchanged to select the kind of price
        // list.
        return Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), pricetype, invoiceHeader.getEndDate(), PriceListPerCustomer.class);
    }

    /**
     * Adds the applicable special charges to the line. If the line is flagged extend, the line
     * amount is also added to each charge's running total in specChargesAmounts. Example: charge A
     * holds 10.0 and an extend line has amount 25.0, so A becomes 35.0. The map is the accumulator
     * from initSpecialChargesAmounts and is changed in place.
     */
    public void addSpecialChargesToInvLine(InvoiceLine invoiceLine,
                                           List specialCharges,
                                           Map<SpecialCharge, Double> specChargesAmounts,
                                           boolean isSettlementActive) {

        // With no charges or no accumulator map, the line's charge list is set to null so that no
        // earlier charge stays attached.
        if (specialCharges == null || specialCharges.isEmpty() || specChargesAmounts == null) {
            invoiceLine.setAllSpecialCharges(null);
            return;
        }
        // Keeps a charge if it has no invoice-line-type restriction (null list) or if its list
        // contains this line's type. A charge with an empty type list fails anyMatch and is
        // dropped.
        ArrayList<SpecialCharge> specialChargesFiltered = (ArrayList<SpecialCharge>)specialCharges.stream()
                .filter(p -> p != null &&
                        (((SpecialCharge)p).getInvoiceLineTypes() == null ||
                (((SpecialCharge)p).getInvoiceLineTypes() != null &&
                        ((SpecialCharge)p).getInvoiceLineTypes().stream().anyMatch(q -> q != null && q.equals(invoiceLine.getInvoiceLineType())))))
                .collect(Collectors.toCollection(ArrayList::new));
        // If filtering leaves nothing, the method returns without changing the line's current
        // charge list, unlike the early return above.
        if (specialChargesFiltered == null || specialChargesFiltered.isEmpty()) return;

        // Only product lines can be tied to a product group, so only they go through the extra
        // product-group filter.
        if (invoiceLine instanceof InvoiceLineProduct) {
            specialChargesFiltered = new ArrayList<>(this.getSpecialChargesBasedOnProductGroup(invoiceLine, specialChargesFiltered, isSettlementActive));
        }
        // A fresh list is set on every call, so calling again replaces the line's charges instead
        // of appending to them.
        invoiceLine.setAllSpecialCharges(new ArrayList<SpecialCharge>());
        for (Iterator it = specialChargesFiltered.iterator(); it.hasNext(); ) {
            SpecialCharge specialCharge = (SpecialCharge) it.next();
            invoiceLine.getAllSpecialCharges().add(specialCharge);
            if (invoiceLine.isExtend()) {
                Double amount = specChargesAmounts.get(specialCharge);
                // A charge that is missing from the accumulator starts from 0.0, so charges not
                // set up by initSpecialChargesAmounts are still totalled from their first use.
                if (amount == null)
                    amount = new Double(0.0);
                specChargesAmounts.put(specialCharge, new Double(amount.doubleValue() + invoiceLine.getAmount()));
            }
        }
    }

    /**
     * Removes the charges flagged applyWhenSetForProductGroup unless the line's product group
     * lists them. Charges without the flag always pass. The input list is returned unchanged when
     * settlement is off, when no charge carries the flag, or when no product group can be found.
     */
    public List<SpecialCharge> getSpecialChargesBasedOnProductGroup (InvoiceLine invoiceLine,
                                                                        List<SpecialCharge> specialCharges, boolean isSettlementActive) {
        if (!isSettlementActive || specialCharges == null || specialCharges.stream().noneMatch(SpecialCharge::isApplyWhenSetForProductGroup))
            return specialCharges;
        try {
        // Expects an InvoiceLineProduct, because the resolver casts the line;
        // addSpecialChargesToInvLine only calls this for product lines.
        ProductGroup productGroup = getProductGroupFromInvoiceLine(invoiceLine);
        if (productGroup == null) {
            return specialCharges;
        }
        // If the group has no charge list (null), every flagged charge is dropped and only the
        // unflagged ones remain.
        List<SpecialCharge> specialChargesForProductGroup = pdProductGroup.getSpecialChargesForProductGroup(productGroup.getID());
        return specialCharges.stream()
                    .filter(specialCharge -> !specialCharge.isApplyWhenSetForProductGroup()
                            || (specialChargesForProductGroup!=null && specialChargesForProductGroup.contains(specialCharge)))
                    .collect(Collectors.toCollection(ArrayList::new));
        } catch (ServerArchipelException e) {
            // A lookup failure is only logged, and the unfiltered list is returned, so invoicing
            // continues with all charges.
            ExceptionHandlerServer.handleWithLogOnly(e, "Error retrieving special charges based on product group!");
            return specialCharges;
        }
    }
    /**
     * Finds the group in three steps: the line's own group, then the product's group, then a
     * database lookup by product ID. The lookup runs when the result is still null or has an ID
     * below zero. Returns null only for a null line, or when every source gives nothing.
     */
    private ProductGroup getProductGroupFromInvoiceLine(InvoiceLine invoiceLine) throws ServerArchipelException {
        if (invoiceLine == null) return null;
        ProductGroup productGroup = ((InvoiceLineProduct) invoiceLine).getProductGroup();
        if (productGroup == null && ((InvoiceLineProduct)invoiceLine).getProduct() != null && ((InvoiceLineProduct)invoiceLine).getProduct().getProductGroup() != null)
            productGroup = ((InvoiceLineProduct)invoiceLine).getProduct().getProductGroup();
        if ((productGroup == null || productGroup.getID() < 0)
                && ((InvoiceLineProduct) invoiceLine).getProduct() != null) {
            productGroup = pdProductGroup.getProductGroupForProduct(((InvoiceLineProduct)invoiceLine).getProduct().getID());
        }
        return productGroup;
    }

    /**
     * Returns null (the line gets no tax group) when InvoiceEntities has no invoice line type 18
     * or the customer is not taxable. Otherwise the related group is looked up for per and id
     * within a country chosen by the tax definition setting.
     */
    public TaxGroup getTaxGroup(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceEntities invoiceEntities, Customer customer, int per, long id) throws ServerArchipelException {

        if(invoiceEntities.getInvoiceLineTypes().get(18) == null)
            return null;

        if(customer.isTaxable() == false)
            return null;

        // With the "US" tax definition, the customer's own country is used. Any other definition
        // uses the taxable country held by InvoiceEntities and returns null if there is none.
        if(customerInvoiceGenerator.getSettingOrModule().getTaxDefinition().equals("US")) {
            return pdTaxGroup.getRelatedTaxGroup(per, id, customer.getCountry().getID());
        } else {
            if(invoiceEntities.getTaxableCountry() != null)
                return pdTaxGroup.getRelatedTaxGroup(per, id, invoiceEntities.getTaxableCountry().getID());
            else
                return null;
        }
    }

    public void loadSizeDefinitionFromList(SizeDefinition sizeDefinition) throws ServerArchipelException {
        pdSizeDefinition.loadInfo(sizeDefinition);
    }

    /**
     * Loads the finishing method and sets its description in the resolved language. The language
     * is also stored in the language field. If the method has no descriptions, its description
     * becomes the empty string.
     */
    public void loadFinishingMethodFromList(FinishingMethod finishingMethod, Language customerLanguage) throws ServerArchipelException {
        this.language = customerLanguage != null ? customerLanguage : ServerSessionMgr.getCurrentSession().getCurrentLanguage();
        pdFinishingMethod.load(finishingMethod);
        finishingMethod.setDescription((finishingMethod.getAllDescriptions() != null) ? finishingMethod.getStringDescription(this.language) : EMPTY_STRING);
    }

    public void loadProductFromList(Product product) throws ServerArchipelException {
        pdProduct.loadInfo(product);
    }

    /**
     * Finds the description object for the customer language, falling back to the plant language,
     * and clears that object's language. If neither language has a description, nothing changes.
     */
    public void updateStrDescription(PersistentObjectDesc poDesc, Language customerLanguage, InvoiceEntities invoiceEntities) throws ServerArchipelException {
        DescriptionObject dObj = poDesc.getDescription(customerLanguage);
        if (dObj == null)
            dObj = poDesc.getDescription(invoiceEntities.getPlantLanguage());
        if (dObj == null)
            return;
        dObj.setLanguage(null);
    }

    /**
     * Returns the position in invoiceLines of a product line for the same wearer employment whose
     * quantity column maps to lineSeq through getLineNoForColumn. A line that also has the given
     * product ID is returned at once. Otherwise the last line matching only wearer and column
     * wins, and -1 means no match. Example: partial matches at 1 and 3 and no full match give 3.
     */
    public int findMatchingLineNumber(InvoiceSettingAndModulesReader settingModule, WearerEmployment wEmp, List invoiceLines, int lineSeq, long productID) {

        if (invoiceLines == null || invoiceLines.isEmpty()) {
            return -1;
        }

        Iterator it = invoiceLines.iterator();
        int index = 0;
        int foundindex = -1;
        while (it.hasNext()) {
            InvoiceLine invoiceLine = (InvoiceLine) it.next();
            if (invoiceLine instanceof InvoiceLineProduct) {
                InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
                // Product inv line is eligible if the wearer and the line sequence of its column are the same
                if ((invoiceLineProduct.getWearerEmployment() != null) && invoiceLineProduct.getWearerEmployment().equals(wEmp) &&
                        (settingModule.getLineNoForColumn()[(int) invoiceLineProduct.getInvoiceQtyColumn()] == lineSeq)) {
                    if (invoiceLineProduct.getProduct().getID() == productID) {
                        // Product inv line is FULL MATCH with the given data
                        return index;
                    } else {
                        foundindex = index;
                    }
                }
            }
            // The index counts every line, including non-product lines, so the result is a
            // position in the original list.
            index++;
        }
        return foundindex;
    }

    /**
     * Decides whether a priced line is kept. A price of -999.0 with a product logs a
     * price-not-found warning; that log reads the size and finishing-method codes, so both must be
     * non-null then. A zero price or zero quantity keeps the line only when the settings allow
     * zero lines. Example: price -999.0 with quantity 3 logs the warning and still returns true,
     * because -999.0 is not zero.
     */
    public boolean checkInvoiceLineData(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, double price, double billQuantity, String priceType, long customerNumber) {
        if (price == -999.0
                && product != null)
        {
            customerInvoiceGenerator.writeWarningLOG("\t\tCustomer " + customerNumber + ": " + priceType + " price not found for : " + "Product " + product.getCode() + ", Size " + sizeDefinition.getCode() + ", Finishing Method " + finMethod.getCode() + ", Bill Quantity " + billQuantity);
        }

        if (price == 0.0 || billQuantity == 0.0) {
            return customerInvoiceGenerator.getSettingOrModule().isZeroLines();
        }

        return true;
    }

    public ArrayList<StandardDeliveryLine> retrieveStandardDeliveryLines(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, Date invoiceDate, ProductListPerCustomer plpc) throws ServerArchipelException {
        // The invoice date is passed as both bounds, so only standard delivery lines due on that
        // single date are returned.
        ArrayList<StandardDeliveryLine> standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(), invoiceDate, invoiceDate);
        // The count is written at debug level 4; a null result is logged as 0 but still returned
        // as null.
        customerInvoiceGenerator.writeDebugMessage(4, "standardDeliveryLines=" + (standardDeliveryLines == null ? 0 : standardDeliveryLines.size()));
        return standardDeliveryLines;
    }

    public List<SpecialCharge> retrieveSpecialChargesPerProductFM(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, Customer customer, ProductListPerCustomer plpc) throws ServerArchipelException {
       // If plpc is null, null is passed on, and getApplicableCharges then returns all of the
       // customer's charges instead of an intersection.
       return getApplicableCharges(customer,
               plpc != null ? pdProductFinishingMethod.loadRelatedSpecialCharges(plpc.getProduct().getID(), plpc.getFinishingMethod().getID(), 0, customerInvoiceGenerator.getSettingOrModule().isSpecialChargeDelPerPieceRent()) : null);
    }

    /**
     * Returns the charges from the given list that the customer also has, in the given list's
     * order. A null list yields the customer's full charge list, which may itself be null. An
     * empty list, or a customer without charges, yields a new empty list.
     */
    protected List<SpecialCharge> getApplicableCharges(Customer cust, List specialCharges) {
        if (specialCharges == null) {
            return cust.getAllSpecialCharges();
        }
        if (cust.getAllSpecialCharges() == null || cust.getAllSpecialCharges().isEmpty() || specialCharges.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<SpecialCharge> applicableCharges = new ArrayList<>();
        for (Iterator it = specialCharges.iterator(); it.hasNext();) {
            SpecialCharge specialCharge = (SpecialCharge) it.next();
            if (cust.getAllSpecialCharges().contains(specialCharge)) {
                applicableCharges.add(specialCharge);
            }
        }
        if (applicableCharges.isEmpty()) {
            return new ArrayList<>();
        }
        return applicableCharges;
    }

    /**
     * Selects the insurance subtype and description for an insurance line. With neither the
     * ImageCare nor the BudgetProtection module, the general mapping keyed by
     * customerGarmentInsurance is used. BudgetProtection takes precedence when both modules are
     * on. With ImageCare alone, the mapping keyed by plpcImageCare is used. Descriptions come from
     * the overuse subtype map in InvoiceEntities.
     */
    public InfoForInsuranceLineDTO getInfoForInsurance(InvoiceEntities invoiceEntities,
                                                       AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
                                                       Language customerLanguage,
                                                       int customerGarmentInsurance,
                                                       int plpcImageCare) throws ServerArchipelException {
        // Every mapping below reads its descriptions from this map. A subtype missing from it
        // yields an empty description through getInvLineSubTypeDescription.
        Map<Integer, InvoiceLineSubType> invoiceLineSubtypeDescriptionHS = invoiceEntities.getInvoiceLineSubtypeDescriptionHSOveruse();

        if(!(customerInvoiceGenerator.getSettingOrModule().isModuleImageCare()
                || customerInvoiceGenerator.getSettingOrModule().isModuleBudgetProtection()))
            return getCustomerGeneralInfoForInsuranceLineDTO(invoiceEntities, customerLanguage, customerGarmentInsurance, invoiceLineSubtypeDescriptionHS);
        else if(customerInvoiceGenerator.getSettingOrModule().isModuleBudgetProtection())
           return getBudgetProtectionInfoForInsuranceLineDTO(invoiceEntities, customerLanguage, customerGarmentInsurance, invoiceLineSubtypeDescriptionHS);
        else
           return getImageCareInfoForInsuranceLineDTO(invoiceEntities, customerLanguage, plpcImageCare, invoiceLineSubtypeDescriptionHS);
    }

    /**
     * Maps plpcImageCare values 1 to 7 onto subtypes 19 to 25 (value plus 18), each with its
     * localized description; for example, 3 gives subtype 21. Any other value keeps subtype 0 and
     * sets the text "Insurance unknown !!!".
     */
    private InfoForInsuranceLineDTO getImageCareInfoForInsuranceLineDTO(InvoiceEntities invoiceEntities,
                                                                        Language customerLanguage,
                                                                        int plpcImageCare,
                                                                        Map<Integer, InvoiceLineSubType> invoiceLineSubtypeDescriptionHS) throws ServerArchipelException {
        InfoForInsuranceLineDTO infoForInsuranceLine = new InfoForInsuranceLineDTO(0, EMPTY_STRING);
        switch(plpcImageCare) {
            case 1: infoForInsuranceLine.setInvLineSubType(19);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(19), customerLanguage, invoiceEntities));
                break;
            case 2: infoForInsuranceLine.setInvLineSubType(20);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(20), customerLanguage, invoiceEntities));
                break;
            case 3: infoForInsuranceLine.setInvLineSubType(21);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(21), customerLanguage, invoiceEntities));
                break;
            case 4: infoForInsuranceLine.setInvLineSubType(22);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(22), customerLanguage, invoiceEntities));
                break;
            case 5: infoForInsuranceLine.setInvLineSubType(23);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(23), customerLanguage, invoiceEntities));
                break;
            case 6: infoForInsuranceLine.setInvLineSubType(24);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(24), customerLanguage, invoiceEntities));
                break;
            case 7: infoForInsuranceLine.setInvLineSubType(25);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(25), customerLanguage, invoiceEntities));
                break;
            default: infoForInsuranceLine.setDescription("Insurance unknown !!!");
        }
        return infoForInsuranceLine;
    }

    /**
     * Maps customerGarmentInsurance values 0 to 7 onto subtypes 26 to 33 (value plus 26); for
     * example, 4 gives 30. Only values 5 and 6 also receive a localized description, so the others
     * keep the empty description. Any other value keeps subtype 0 with the unknown text.
     */
    private InfoForInsuranceLineDTO getBudgetProtectionInfoForInsuranceLineDTO(InvoiceEntities invoiceEntities,
                                                                               Language customerLanguage,
                                                                               int customerGarmentInsurance,
                                                                               Map<Integer, InvoiceLineSubType> invoiceLineSubtypeDescriptionHS) throws ServerArchipelException {
        InfoForInsuranceLineDTO infoForInsuranceLine = new InfoForInsuranceLineDTO(0, EMPTY_STRING);
        switch (customerGarmentInsurance) {
            case 0: infoForInsuranceLine.setInvLineSubType(26); break;
            case 1: infoForInsuranceLine.setInvLineSubType(27); break;
            case 2: infoForInsuranceLine.setInvLineSubType(28); break;
            case 3: infoForInsuranceLine.setInvLineSubType(29); break;
            case 4: infoForInsuranceLine.setInvLineSubType(30); break;
            case 5: infoForInsuranceLine.setInvLineSubType(31); infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(31), customerLanguage, invoiceEntities));break;
            case 6: infoForInsuranceLine.setInvLineSubType(32); infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(32), customerLanguage, invoiceEntities));break;
            case 7: infoForInsuranceLine.setInvLineSubType(33); break;
            default:infoForInsuranceLine.setDescription("Insurance unknown !!!");
        }
        return infoForInsuranceLine;
    }

    /**
     * Uses the same mapping as the ImageCare variant (1 to 7 onto 19 to 25), but keyed by the
     * customer's garment insurance value instead of the product-list value.
     */
    private InfoForInsuranceLineDTO getCustomerGeneralInfoForInsuranceLineDTO(InvoiceEntities invoiceEntities,
                                                                              Language customerLanguage,
                                                                              int customerGarmentInsurance,
                                                                              Map<Integer, InvoiceLineSubType> invoiceLineSubtypeDescriptionHS) throws ServerArchipelException {
        InfoForInsuranceLineDTO infoForInsuranceLine = new InfoForInsuranceLineDTO(0, EMPTY_STRING);
        switch(customerGarmentInsurance) {
            case 1: infoForInsuranceLine.setInvLineSubType(19);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(19), customerLanguage, invoiceEntities));
                break;
            case 2: infoForInsuranceLine.setInvLineSubType(20);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(20), customerLanguage, invoiceEntities));
                break;
            case 3: infoForInsuranceLine.setInvLineSubType(21);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(21), customerLanguage, invoiceEntities));
                break;
            case 4: infoForInsuranceLine.setInvLineSubType(22);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(22), customerLanguage, invoiceEntities));
                break;
            case 5: infoForInsuranceLine.setInvLineSubType(23);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(23), customerLanguage, invoiceEntities));
                break;
            case 6: infoForInsuranceLine.setInvLineSubType(24);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(24), customerLanguage, invoiceEntities));
                break;
            case 7: infoForInsuranceLine.setInvLineSubType(25);
                infoForInsuranceLine.setDescription(getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(25), customerLanguage, invoiceEntities));
                break;
            default: infoForInsuranceLine.setDescription("Insurance unknown !!!");
        }
        return infoForInsuranceLine;
    }

    /**
     * Resolves the subtype text in the customer language, then the plant language, and returns the
     * empty string when the subtype is null or has neither description.
     */
    public String getInvLineSubTypeDescription(InvoiceLineSubType invLineSubType, Language customerLanguage, InvoiceEntities invoiceEntities) throws ServerArchipelException {
        if(invLineSubType ==null) return EMPTY_STRING;
        DescriptionObject dObj = invLineSubType.getDescription(customerLanguage);
        if (dObj == null) {
            dObj = invLineSubType.getDescription(invoiceEntities.getPlantLanguage());
        }
        if (dObj != null) {
            return dObj.getDescription();
        }
        return EMPTY_STRING;
    }



    /**
     * Returns a date only when US delivery days are enabled and direct invoice handling charges
     * equal 1. In that case the customer's last invoiced billing date for replacement is loaded;
     * otherwise the result is null.
     */
    public Date getLastCustomerBillingDate(InvoiceHeader invoiceHeader, InvoiceSettingAndModulesReader settingModule) throws ServerArchipelException {

        Date lastCustomerInvoicedBillingDate = null;

        if (settingModule.isDeliveryDaysUS() && (settingModule.getDirectInvoiceHandlingCharges() == 1)) {
            lastCustomerInvoicedBillingDate = pdInvoiceHeader.getLastCustomerInvoicedBillingDateforReplacement(invoiceHeader.getCustomer().getID());
        }

        return lastCustomerInvoicedBillingDate;
    }


    public void loadProductGroupFromList(final ProductGroup productGroup) throws ServerArchipelException {
        pdProductGroup.loadInfo(productGroup);
    }

    /**
     * Resolves the description in the same order as getInvLineSubTypeDescription, but returns null
     * for a null type and falls back to the factory description instead of an empty string.
     */
    public String getInvLineDescription(InvoiceLineType invLineType, Language customerLanguage, InvoiceEntities invoiceEntities) throws ServerArchipelException {
        if (invLineType == null) {
            return null;
        }
        DescriptionObject dObj = invLineType.getDescription(customerLanguage);
        if (dObj == null) {
            dObj = invLineType.getDescription(invoiceEntities.getPlantLanguage());
        }
        if (dObj != null) {
            return dObj.getDescription();
        }
        return invLineType.getFactoryDescription();
    }

    /**
     * Weighing variant of the line check. It always warns on a -999.0 price, so wCategory must be
     * non-null. The zero-price and zero-quantity rule uses the zeroLines flag passed in rather
     * than reading the settings.
     */
    public boolean checkInvoiceLineData(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, WeighingCategory wCategory, double price, double billQuantity, boolean zeroLines) {
        if (price == -999.0) {
            customerInvoiceGenerator.writeWarningLOG("\t\tWeighing price not found for : " + "Weighing category " + wCategory.getCode() + ", Bill Quantity " + billQuantity);
        }

        if (price == 0.0 || billQuantity == 0.0) {
            return zeroLines;
        }

        return true;
    }
    // retrieve the tax groups to suppress for the given state
    public Map<States, List<TaxGroup>> retrieveSuppressTaxesPerStatePerTaxGroup(States states) throws ServerArchipelException {
        // The result always holds exactly one entry, keyed by the given state, whose value is
        // whatever the tax definition helper returns for it.
        Map<States, List<TaxGroup>> suppressTaxesPerStatePerTaxGroup = new HashMap<>();

        List<TaxGroup> suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(states);

        suppressTaxesPerStatePerTaxGroup.put(states, suppressPerTaxGroup);

        return suppressTaxesPerStatePerTaxGroup;
    }

    /**
     * Adds up the packing-note lines that belong to plpc (same product and finishing method, same
     * size or the "*" size) into one InvoiceLinePLPCAmounts. The totals cover chargeable, COG,
     * replacement, loss-replacement, auto-replacement and gross delivered quantities, plus
     * per-size maps, the free-quantity deduction and a unique-item count. It changes its input:
     * counted lines are removed from their notes, and the notes go to reduceDataToProcess, so a
     * later call over the same notes no longer sees these lines.
     */
    public InvoiceLinePLPCAmounts calculateDeliveredAmount(
            final AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
            final List<?> deliveryNotes,
            final ProductListPerCustomer plpc) throws ServerArchipelException {

        Map<InvoiceLineAmountsEnum, Double> calculatedAmounts = new EnumMap<>(InvoiceLineAmountsEnum.class);

        InvoiceLinePLPCAmounts invoiceLinePLPCAmounts = new InvoiceLinePLPCAmounts();
        Iterator it;

        int deliveredAmt;
        double deliveredAmount = 0.0;
        double deliveredAmountBM6 = 0.0;
        double deliveredAmountCOG = 0.0;
        double deliveredAmountCOGPerSize = 0.0;
        double replaceAmount = 0.0;
        double replaceAmountLoss = 0.0;
        double autoReplaceAmount = 0.0;
        double deliveredAmountIncludingNoCharge = 0.0;
        double deliveredQtyPerInventory = 0.0;
        long prevDistribPoint = -1;
        boolean found = false;
        java.util.Date prevDate = null;

        PackingNote deliveryNote;
        PackingNoteLine delNoteLine;
        List<PackingNoteLine> deliveryNoteLines;

        // Sums the chargeable quantity for each year-week of delivery; the weekly free-quantity
        // deduction at the end reads these sums.
        HashMap<AbstractInvoiceLineGenerator.YearWeek, Integer> htable = new HashMap<>();
        // When true, the COG part of each line is moved out of the chargeable quantity into the
        // separate COG totals.
        boolean createWashCOGLine = (plpc.isCOGEnabled(customerInvoiceGenerator.getSettingOrModule().isSsCogEnabled()) || plpc.getChargeWashesOnlyForCOG() == 0);
        // Keyed "schemeID*distributionPointID"; for example, scheme 7 delivered at point 3 is
        // stored under "7*3".
        HashMap<String, Integer> delAmountsPerScheme = new HashMap<String, Integer>();

        Map<SizeDefinition, Double> deliveredAmtPerSize = new HashMap<>();
        Map<SizeDefinition, Double> deliveredAmtCOGPerSize = new HashMap<>();
        List<PackingNote> deliveryNotesBM6 = new ArrayList<>();

        if (deliveryNotes != null) {
            Iterator<?> it1 = deliveryNotes.iterator();
            while (it1.hasNext()) {
                deliveryNote = (PackingNote) it1.next();
                // Notes flagged for delivered-but-not-invoiced quantity are skipped completely.
                // They also do not update prevDistribPoint or prevDate, so the auto-replacement
                // comparison ignores them.
                if (deliveryNote.isForDeliveredNotInvoicedQty()) {
                    continue;
                }

                deliveryNoteLines = deliveryNote.getAllPackingNoteLines();

                // The distribution point is read before the lines are checked, so every note must
                // have one even when none of its lines match.
                long dipId = deliveryNote.getDistributionPoint().getID();

                if (deliveryNoteLines != null) {
                    for (Iterator itDelNoteLines = deliveryNoteLines.iterator(); itDelNoteLines.hasNext(); ) {
                        delNoteLine = (PackingNoteLine) itDelNoteLines.next();
                        if (lineBelongToPLPC(plpc, delNoteLine.getProduct(), delNoteLine.getSizeDefinition(), delNoteLine.getFinishingMethod())) {
                            // For the PCO company with deliverReplaceQty, the replacement quantity
                            // is subtracted from the line object itself; for example, 10 delivered
                            // with 2 replacements becomes 8. Later readers of that line see the
                            // reduced value.
                            if (plpc.isDeliverReplaceQty() && customerInvoiceGenerator.getSettingOrModule().isForCompanyPCO()) {
                                delNoteLine.setDeliveredAmount((delNoteLine.getDeliveredAmount() - delNoteLine.getReplacementQty()));
                            }

                            // When billing method is 4, chargeWashesOnlyForCOG is 4 and the note
                            // origin is 4, the line is logged as removed as sales. It is then
                            // taken off the note without being counted anywhere.
                            if (plpc.getBillingMethod() == 4 && plpc.getChargeWashesOnlyForCOG() == 4 &&
                                    deliveryNote.getOrigin() == 4) {
                                customerInvoiceGenerator.writeDebugMessage(5, "Removing line as Sales : DelivNote=" + deliveryNote.getNoteNumber() + ", DelAmt=" + delNoteLine.getDeliveredAmount() +
                                        ", ReplAmt=" + delNoteLine.getReplacementQty() + ", AutoReplAmt=" + delNoteLine.getAutoReplacementQty() + (createWashCOGLine ?
                                        ", DelAmtCOG=" + delNoteLine.getDeliveredCogQty() + ", NoChargeFirstIssueCOG=" + delNoteLine.getNoChargeFirstIssueCog() : " "));
                                itDelNoteLines.remove();
                                continue;
                            }
                            // Chargeable quantity is the delivered quantity minus every no-charge
                            // quantity. Example: delivered 10, first issue 1, active season 0,
                            // first-issue COG 2, pool 0, pool COG 1 gives 6.
                            deliveredAmt = delNoteLine.getDeliveredAmount() - delNoteLine.getNoChargeFirstIssue() -
                                    delNoteLine.getNoChargeActiveSeason() - delNoteLine.getNoChargeFirstIssueCog() - delNoteLine.getNoChargeGDDeliveryForPool() - delNoteLine.getNoChargeGDDeliveryForPoolCOG();

                            if (createWashCOGLine) {
                                // Moves the COG share out while keeping the sum. With a delivered
                                // COG quantity of 4 in the example, chargeable becomes 6 - 4 + 2 +
                                // 1 = 5 and the COG total grows by 4 - 2 - 1 = 1, so 5 + 1 still
                                // equals 6.
                                deliveredAmt = deliveredAmt - delNoteLine.getDeliveredCogQty() + delNoteLine.getNoChargeFirstIssueCog() + delNoteLine.getNoChargeGDDeliveryForPoolCOG();
                                deliveredAmountCOG = deliveredAmountCOG + delNoteLine.getDeliveredCogQty() - delNoteLine.getNoChargeFirstIssueCog() - delNoteLine.getNoChargeGDDeliveryForPoolCOG();
                                // The per-size COG value is the delivered COG quantity minus the
                                // first-issue COG no-charge quantity (4 - 2 = 2 in the example).
                                // It is added to whatever that size already holds.
                                deliveredAmountCOGPerSize = (double) delNoteLine.getDeliveredCogQty() - delNoteLine.getNoChargeFirstIssueCog();
                                if (deliveredAmtCOGPerSize.get(delNoteLine.getSizeDefinition()) != null) {
                                    deliveredAmountCOGPerSize = deliveredAmountCOGPerSize + deliveredAmtCOGPerSize.get(delNoteLine.getSizeDefinition());
                                }
                                deliveredAmtCOGPerSize.put(delNoteLine.getSizeDefinition(), deliveredAmountCOGPerSize);
                            }
                            // The weekly bucket is filled before the origin check, so lines that
                            // stay on origin-19 notes still count toward the weekly free quantity.
                            AbstractInvoiceLineGenerator.YearWeek yw = new AbstractInvoiceLineGenerator.YearWeek(deliveryNote.getDeliveryDate());
                            if (htable.containsKey(yw)) {
                                Integer amount = htable.get(yw);
                                htable.put(yw, new Integer(amount.intValue() + deliveredAmt));
                            } else
                                htable.put(yw, deliveredAmt);

                            // Straight even exchange entries total their delivery schemes; all
                            // other entries total the non-SEE schemes. Both add the scheme's
                            // delivered quantity under the same scheme-and-point key.
                            if (plpc.isStraightEvenExchange()) {
                                if (delNoteLine.getAllDeliverySchemes() != null) {
                                    for (Iterator itSchemes = delNoteLine.getAllDeliverySchemes().iterator(); itSchemes.hasNext(); ) {
                                        PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme) itSchemes.next();
                                        long dsId = pnlds.getDeliveryScheme().getID();
                                        if (delAmountsPerScheme.containsKey(dsId + "*" + dipId)) {
                                            Integer amount = delAmountsPerScheme.get(dsId + "*" + dipId);
                                            delAmountsPerScheme.put(dsId + "*" + dipId, Integer.valueOf(amount.intValue() + pnlds.getDeliveredQty()));
                                        } else {
                                            delAmountsPerScheme.put(dsId + "*" + dipId, Integer.valueOf(pnlds.getDeliveredQty()));
                                        }
                                    }

                                }
                            } else {
                                if (delNoteLine.getAllDeliverySchemesNonSee() != null) {
                                    for (Iterator<PnLinePerDelSchemeNonSee> itSchemes = delNoteLine.getAllDeliverySchemesNonSee().iterator(); itSchemes.hasNext(); ) {
                                        PnLinePerDelSchemeNonSee pnldsNonSee = itSchemes.next();

                                        long dsId = pnldsNonSee.getDeliveryScheme().getID();
                                        if (delAmountsPerScheme.containsKey(dsId + "*" + dipId)) {
                                            Integer amount = delAmountsPerScheme.get(dsId + "*" + dipId);
                                            delAmountsPerScheme.put(dsId + "*" + dipId, Integer.valueOf(amount.intValue() + pnldsNonSee.getDeliveredQty()));
                                        } else {
                                            delAmountsPerScheme.put(dsId + "*" + dipId, Integer.valueOf(pnldsNonSee.getDeliveredQty()));
                                        }
                                    }

                                }
                            }
                            // Lines on origin-19 notes only add to the BM6 total. They are not
                            // removed, and their note is collected into deliveryNotesBM6 further
                            // down.
                            if (deliveryNote.getOrigin() == 19) {
                                // these lines stay on the delivery note
                                deliveredAmountBM6 += deliveredAmt;
                            } else {
                                deliveredAmount += deliveredAmt;
                                // deliveredAmt is reused as the running total for this size.
                                // Example: size M already holds 5.0 and the line adds 3, so 8.0 is
                                // stored. From here on, the debug message below prints that size
                                // total rather than the line's own quantity.
                                if (deliveredAmtPerSize.get(delNoteLine.getSizeDefinition()) != null) {
                                    deliveredAmt += deliveredAmtPerSize.get(delNoteLine.getSizeDefinition()).doubleValue();
                                }
                                deliveredAmtPerSize.put(delNoteLine.getSizeDefinition(), (double) deliveredAmt);
                                replaceAmount += delNoteLine.getReplacementQty();
                                replaceAmountLoss += delNoteLine.getReplacementLossQty();
                                // With source method 2 or 3, auto replacement is counted when any
                                // of three conditions holds. It counts if none has been counted
                                // yet. It counts if the note's distribution point and its date
                                // both differ from the previous note's. It also counts if the date
                                // equals the previous note's but the distribution point is a
                                // different, already seen point. All other source methods count
                                // every line's auto replacement.
                                if (plpc.getSrcMethod() == 2 || plpc.getSrcMethod() == 3) {
                                    if ((prevDistribPoint != dipId) && (ABSDateUtils.compareSQLDates(prevDate, deliveryNote.getDeliveryDate()) != 0) ||
                                            prevDate != null &&
                                                    (ABSDateUtils.compareSQLDates(prevDate, deliveryNote.getDeliveryDate()) == 0) &&
                                                    (prevDistribPoint != -1 && prevDistribPoint != dipId) ||
                                            !found) {
                                        if (delNoteLine.getAutoReplacementQty() > 0) {
                                            autoReplaceAmount += delNoteLine.getAutoReplacementQty();
                                            // found is set only once a positive auto replacement
                                            // has been added, so later lines need the point or
                                            // date conditions to be counted.
                                            found = true;
                                        }
                                    }
                                } else {
                                    autoReplaceAmount += delNoteLine.getAutoReplacementQty();
                                }
                                // The gross total uses the delivered amount before the no-charge
                                // deductions, but after the PCO replacement subtraction above.
                                deliveredAmountIncludingNoCharge += delNoteLine.getDeliveredAmount();
                                customerInvoiceGenerator.writeDebugMessage(5, "DelivNote=" + deliveryNote.getNoteNumber() + ", DelAmt=" + deliveredAmt +
                                        ", DelAmtNoCharge=" + (delNoteLine.getDeliveredAmount() - deliveredAmt) +
                                        ", ReplAmt=" + delNoteLine.getReplacementQty() + ", AutoReplAmt=" + delNoteLine.getAutoReplacementQty() +
                                        (createWashCOGLine ? ", DelAmtCOG=" + delNoteLine.getDeliveredCogQty() + ", NoChargeFirstIssueCOG=" + delNoteLine.getNoChargeFirstIssueCog() : " "));
                                // Counted lines are removed through the iterator so that they are
                                // not invoiced again by a later product-list entry.
                                itDelNoteLines.remove();
                            }
                        }
                    }

                }
                // The previous point and date are updated once per note, after all its lines, so
                // every line of a note is compared with the note before it.
                prevDistribPoint = dipId;
                prevDate = deliveryNote.getDeliveryDate();
                if (deliveryNote.getOrigin() == 19) {
                    deliveryNotesBM6.add(deliveryNote);
                }
            }
            // save the info in the delivery amount per scheme
            InvoiceLineRentInvoiceEntities invoiceLineRentInvoiceEntities = customerInvoiceGenerator.getParam().getInvoiceLineRentInvoiceEntities();
            // The rent invoice entities are created if the generator parameters have none yet, so
            // the per-scheme totals always have somewhere to be stored.
            if (invoiceLineRentInvoiceEntities == null)
                invoiceLineRentInvoiceEntities = Main.getBean(InvoiceLineRentInvoiceEntities.class);
            invoiceLineRentInvoiceEntities.setDelAmountsPerScheme(delAmountsPerScheme);
            customerInvoiceGenerator.getParam().setInvoiceLineRentInvoiceEntities(invoiceLineRentInvoiceEntities);
            // The notes are passed on after their matched lines were removed, so the generator's
            // remaining data reflects what this entry consumed.
            customerInvoiceGenerator.reduceDataToProcess(CustomerCollection.DELIVERYNOTE, deliveryNotes);
        }

        double amountToMinus = 0;

        // With frequency 0, each week gives at most the free quantity. Example: weekly sums 5 and
        // 2 with 3 free give 3 + 2 = 5. Any other frequency subtracts the free quantity once for
        // the whole period.
        if (plpc.getFreeQtyFrequency() == 0) {// Weekly
            for (it = htable.values().iterator(); it.hasNext(); ) {
                Integer amount = (Integer) it.next();
                amountToMinus += Math.min(amount.intValue(), plpc.getQtyFreeOfCharge());
            }
        } else {
            amountToMinus = plpc.getQtyFreeOfCharge();
        }

        double uniqueItemServiceAmount = 0.0;

        // Unique items are counted only when the product's unique item service has type 1. The
        // count uses the customer, product, size and finishing method IDs of plpc.
        if (plpc.getProduct().getUniqueItemService() != null && plpc.getProduct().getUniqueItemService().getType() == 1) {
            uniqueItemServiceAmount = pdUniqueItem.countUniqueItemsServicePerPLPC(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                    plpc.getFinishingMethod().getID());
        }

        calculatedAmounts.put(InvoiceLineAmountsEnum.DELIVEREDAMOUNT, deliveredAmount);
        calculatedAmounts.put(InvoiceLineAmountsEnum.AUTOREPLACEAMOUNT, autoReplaceAmount);
        calculatedAmounts.put(InvoiceLineAmountsEnum.DELIVEREDAMOUNTCOG, deliveredAmountCOG);
        calculatedAmounts.put(InvoiceLineAmountsEnum.REPLACEAMOUNT, replaceAmount);
        calculatedAmounts.put(InvoiceLineAmountsEnum.REPLACEAMOUNTLOSS, replaceAmountLoss);
        calculatedAmounts.put(InvoiceLineAmountsEnum.DELIVEREDAMOUNTINCLUDINGNOCHARGE, deliveredAmountIncludingNoCharge);
        calculatedAmounts.put(InvoiceLineAmountsEnum.DELIVEREDQTYPERINVENTORY, deliveredQtyPerInventory);
        calculatedAmounts.put(InvoiceLineAmountsEnum.AMOUNTTOMINUS, amountToMinus);
        calculatedAmounts.put(InvoiceLineAmountsEnum.UNIQUEITEMSERVICEAMOUNT, uniqueItemServiceAmount);
        // The BM6 total is stored apart from DELIVEREDAMOUNT, so lines kept on origin-19 notes do
        // not raise the invoiced delivered quantity.
        calculatedAmounts.put(InvoiceLineAmountsEnum.DELIVEREDAMOUNTBM6, deliveredAmountBM6);

        invoiceLinePLPCAmounts.setCalculatedAmountsPerPLPC(calculatedAmounts);
        invoiceLinePLPCAmounts.setDeliveredAmtPerSize(deliveredAmtPerSize);
        invoiceLinePLPCAmounts.setDeliveredAmtCOGPerSize(deliveredAmtCOGPerSize);
        invoiceLinePLPCAmounts.setDeliveryNotesBM6(deliveryNotesBM6);

        return invoiceLinePLPCAmounts;
    }


    /**
     * Returns false when plpc, its product, size, finishing method or size code is null. Otherwise
     * the product and finishing method must be equal to the given ones, and the size must be equal
     * or the entry's size code must be "*", which matches any size.
     */
    public boolean lineBelongToPLPC(ProductListPerCustomer plpc, Product product, SizeDefinition sizeDef,
                                    FinishingMethod finMeth) {
        if (plpc == null) {
            return false;
        }

        if (plpc.getProduct() == null) {
            return false;
        }

        if (plpc.getSizeDefinition() == null) {
            return false;
        }

        if (plpc.getFinishingMethod() == null) {
            return false;
        }

        if (plpc.getSizeDefinition().getCode() == null) {
            return false;
        }

        return (plpc.getProduct().equals(product) &&
                (plpc.getSizeDefinition().equals(sizeDef) || "*".equals(plpc.getSizeDefinition().getCode())) &&
                (plpc.getFinishingMethod().equals(finMeth)));
    }

    // initialise the special charges to be associated with invoice lines of certain type
    public Map<Integer, ArrayList<SpecialCharge>> initInvLineTypeSpecialCharges(Customer cu, ArrayList<InvoiceLineType> invoiceLineTypes) {
        // For each non-null line type flagged defineSpecialCharge, stores the charges shared by
        // the customer and that type under the type number. A later type with the same number
        // overwrites an earlier one.
        Map<Integer, ArrayList<SpecialCharge>> invLineTypeCustSpecCharges = new HashMap<>();
        Customer customer = cu;

        for (InvoiceLineType invoiceLineType : invoiceLineTypes) {
            if (invoiceLineType != null) {
                if (invoiceLineType.isDefineSpecialCharge()) {
                    invLineTypeCustSpecCharges.put(invoiceLineType.getType(), PersistentObject.intersect(customer.getAllSpecialCharges(), invoiceLineType.getSpecialCharges()));
                }
            }
        }

        return invLineTypeCustSpecCharges;
    }

    // initialise the amounts to be associated with each special charge
    public Map<SpecialCharge, Double> initSpecialChargesAmounts(Customer customer, Date endDate) throws ServerArchipelException {
        // Loads the customer's special charges valid at endDate and stores them on the customer as
        // a side effect. It returns null when none load; otherwise every charge maps to 0.0, ready
        // to be used as the accumulator in addSpecialChargesToInvLine.
        customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(), false, false, true, true, false, endDate));
        if (customer.getAllSpecialCharges() == null) {
            return null;
        }

        Map<SpecialCharge, Double> specChargesAmounts = new HashMap<>(customer.getAllSpecialCharges().size());
        for (Iterator it = customer.getAllSpecialCharges().iterator(); it.hasNext(); ) {
            SpecialCharge specialCharge = (SpecialCharge) it.next();
            specChargesAmounts.put(specialCharge, 0.0);
        }
        return specChargesAmounts;
    }

    public ArrayList<SpecialCharge> getCustomerAllSpecialCharges(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Runs the same query with the same flags as initSpecialChargesAmounts, using the
        // invoice's customer and end date, but leaves the customer object unchanged.
        return pdCustomerSpecialCharge.loadAll(invoiceHeader.getCustomer().getID(), false, false, true, true, false, invoiceHeader.getEndDate());
    }

    public void loadProductGroupPerCustomer(ProductGroupPerCustomer pgpc) throws ServerArchipelException {
        pdProductGroupPerCustomer.loadInfo(pgpc, false);
    }

    public InventoryCategory getInventoryCategory(Hashtable allInventoryCategory, long productID, long clientCategoryID, boolean customerIsCappedClientInvoice, int useForInvoicing) {
        // A category is found only for capped-client-invoice customers, with a non-empty table and
        // a client category ID of at least 1.
        if (allInventoryCategory == null || allInventoryCategory.isEmpty() || !customerIsCappedClientInvoice || clientCategoryID < 1) {
            return null;
        }
        // Key format "clientCategoryID*useForInvoicing*productID"; for example, category 12, use 1
        // and product 500 look up "12*1*500".
        return (InventoryCategory) allInventoryCategory.get(clientCategoryID + "*" + useForInvoicing + "*" + productID);
    }

    /**
     * Collects the distinct week-ending dates of the delivery notes that have no free-of-charge
     * reason and of the client delivery note lines, in first-seen order.
     */
    protected ArrayList getDistinctEndOfWeeksDeliveryDates(ArrayList deliveryNotes, ArrayList cDeliveryNoteLines, InvoiceSettingAndModulesReader settingModule) {
        ArrayList deliveryDates = new ArrayList();

        if (deliveryNotes != null && deliveryNotes.size() >= 1) {
            boolean forCompanyLLG = settingModule.isForCompanyLLG();

            for (Iterator itDNotes = deliveryNotes.iterator(); itDNotes.hasNext(); ) {
                PackingNote pn = (PackingNote) itDNotes.next();
                if (pn.getFreeOfChargeReason() == null) {
                    Date endOfWeek = ABSDateUtils.getDateLastDayOfWeek(pn.getDeliveryDate());

                    if (forCompanyLLG) {
                        // For the LLG company, only the packing-note dates are moved one day
                        // earlier; client delivery note dates keep the plain last day of the week.
                        endOfWeek = ABSDateUtils.getDatePlusDays(endOfWeek, -1);
                    }

                    if (!deliveryDates.contains(endOfWeek)) {
                        deliveryDates.add(endOfWeek);
                    }
                }
            }
        }

        if (cDeliveryNoteLines != null && cDeliveryNoteLines.size() >= 1) {
            for (Iterator itCDNotes = cDeliveryNoteLines.iterator(); itCDNotes.hasNext(); ) {
                ClientDeliveryNoteLine pn = (ClientDeliveryNoteLine) itCDNotes.next();
                Date endOfWeek = ABSDateUtils.getDateLastDayOfWeek(pn.getClientDeliveryNote().getDeliveryDate());

                if (!deliveryDates.contains(endOfWeek)) {
                    deliveryDates.add(endOfWeek);
                }
            }
        }

        return deliveryDates;
    }

    /**
     * Fills allActiveRENTPricesPerDateForSize with one price per date key from
     * allActivePriceListsPerDate and sets the plpc's current price for priceListType. There are
     * two modes: one price applied to every date, or a price chosen separately for each date from
     * every matching price. Dates are normally turned into week ends by getLastDayOfWeek, and
     * moved a day earlier for the LLG company.
     */
    public void buildPricesPerDate(InvoiceSettingAndModulesReader settingOrModuleReader, long invFrequencyID,
                                   ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
                                   int priceListType, HashMap allActivePriceListsPerDate,
                                   HashMap allActiveRENTPricesPerDateForSize,
                                   boolean directInvoiceAllServices) throws ServerArchipelException {

        // A null map returns before the billing method is changed, so nothing needs restoring.
        if (allActivePriceListsPerDate == null) {
            return;
        }

        boolean hasBDE = settingOrModuleReader.hasModule(ABSModules.BDE);
        boolean hasBM2Excess = settingOrModuleReader.hasModule(ABSModules.BM2EXCESS);
        int invoicePriceDeterminationMethod = settingOrModuleReader.getInvoicePriceDeterminationMethod();

        boolean forCompanyLLG = settingOrModuleReader.isForCompanyLLG();
        boolean hasInvoiceSubscriptions = hasBDE || settingOrModuleReader.hasModule(ABSModules.CORRECTIONSINVOICESINADVANCE);

        int savBillingMethod = plpc.getBillingMethod();

        if (savBillingMethod == 0) {
            // price billing method 0 as billing method 3; restored at the end
            plpc.setBillingMethod(3);
        }

        ArrayList priceLists = null;

        // The single-price mode applies when determination method is 0, when frequency ID is 115,
        // or when frequency ID is 0 and not all services are invoiced directly. The && binds
        // tighter than the ||.
        if (invoicePriceDeterminationMethod == 0
                || invFrequencyID == 115L || invFrequencyID == 0L && !directInvoiceAllServices ) {

            GenericPrice gPrice = null;
            double price = -999.0;

            ArrayList allActivePriceListsPerDateKey = new ArrayList(allActivePriceListsPerDate.keySet());
            // Sorting the keys makes the first key the earliest date, and that date selects the
            // price lists used for the single price.
            Collections.sort(allActivePriceListsPerDateKey);

            Iterator itP = allActivePriceListsPerDateKey.iterator();
            if (itP.hasNext()) {
                // The converted date is used as the map key, so price lists are found only if the
                // map holds that converted date.
                Date date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (Date) itP.next(), hasBDE, directInvoiceAllServices);
                if (forCompanyLLG) {
                    date = ABSDateUtils.getDatePlusDays(date, -1);
                }
                priceLists = (ArrayList) allActivePriceListsPerDate.get(date);
                if (priceLists != null) {
                    // Merchandise type 2, billing method 1, changesPerWeek and price list type 2
                    // together select the changes-per-week price. Any other combination searches
                    // the active price lists.
                    if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && priceListType == 2) {
                        gPrice = Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(2, plpc.getNumberWashesSpecialTreatment(),
                                invoiceHeader.getCustomer().getID(),
                                plpc.getProduct().getID(),
                                plpc.getSizeDefinition().getID(),
                                plpc.getFinishingMethod().getID(),
                                invoiceHeader.getEndDate(),
                                false, true, false);
                        plpc.setCurrentPrice(priceListType, gPrice);
                    } else {
                        gPrice = Main.getBean(PricesPDHelper.class).findPriceForPriceLists(priceListType, priceLists, plpc, invoiceHeader.getEndDate(), true);
                        plpc.setCurrentPrice(priceListType, gPrice);
                    }
                }
                // price stays at -999.0 when no price is found, and that value is then written for
                // every date.
                if (gPrice != null) {
                    price = gPrice.getPrice();
                    // With frequency ID 115 and price list type 2, the price is scaled by 4.33
                    // through transformInMonthlyPrice; for example, 10.0 becomes 43.3 before
                    // rounding to the currency decimals.
                    if (invoiceHeader.getInvoiceFrequency().getID() == 115L && priceListType == 2) {
                        price = transformInMonthlyPrice(price, invoiceHeader, 4.33, hasBM2Excess, settingOrModuleReader.getCoefficientCalculationSS());
                    }
                }
            }
            for (itP = allActivePriceListsPerDate.keySet().iterator(); itP.hasNext(); ) {
                Date date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (Date) itP.next(), hasBDE, directInvoiceAllServices);
                if (forCompanyLLG) {
                    date = ABSDateUtils.getDatePlusDays(date, -1);
                }
                allActiveRENTPricesPerDateForSize.put(date, new Double(price));
            }
        } else {
            GenericPrice gPrice = null;
            Date date = null;
            ArrayList pl = null;
            PriceListPerCustomer pc = null;
            ArrayList foundPrices = null;

            for (Iterator itP = allActivePriceListsPerDate.keySet().iterator(); itP.hasNext(); ) {
                // Determination method 2 with price list type 1 or 4 uses the raw map dates. Every
                // other case converts them as elsewhere, and the same choice is repeated when
                // dates are matched below.
                if (invoicePriceDeterminationMethod == 2
                        && (priceListType == 1 || priceListType == 4)) {
                    date = (Date) itP.next();
                } else {
                    date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (Date) itP.next(), hasBDE, directInvoiceAllServices);
                    if (forCompanyLLG) {
                        date = ABSDateUtils.getDatePlusDays(date, -1);
                    }

                }
                pl = (ArrayList) allActivePriceListsPerDate.get(date);
                if (pl != null && !pl.isEmpty()) {
                    if (priceLists == null) {
                        priceLists = new ArrayList();
                    }
                    for (Iterator it = pl.iterator(); it.hasNext(); ) {
                        pc = (PriceListPerCustomer) it.next();
                        // Price lists are gathered across all dates without duplicates, and all
                        // prices are then searched once for the whole invoice period.
                        if (!priceLists.contains(pc)) {
                            priceLists.add(pc);
                        }
                    }
                }
            }
            if (priceLists != null) {
                // order price lists
                Collections.sort(priceLists, new AbstractInvoiceLineGenerator.PriceListsComparator());
                if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && priceListType == 2) {
                    foundPrices = Main.getBean(PricesPDHelper.class).findChangesPerWeekPriceByStartDate(2,
                            plpc.getNumberWashesSpecialTreatment(),
                            invoiceHeader.getCustomer().getID(),
                            plpc.getProduct().getID(),
                            plpc.getSizeDefinition().getID(),
                            plpc.getFinishingMethod().getID(),
                            invoiceHeader.getStartDate(),
                            invoiceHeader.getEndDate(),
                            true);
                } else {
                    Date endDateForPriceDetermination;
                    // With the subscription modules and an entry that becomes active after the
                    // invoice end date, prices are searched up to the next period's end date so
                    // that the entry still gets a price.
                    if (hasInvoiceSubscriptions && invoiceHeader.getNextPeriodEndDate() != null
                            && ABSDateUtils.compareSQLDates(plpc.getDateActive(), invoiceHeader.getEndDate()) > 0) {
                        endDateForPriceDetermination = invoiceHeader.getNextPeriodEndDate();
                    } else {
                        endDateForPriceDetermination = invoiceHeader.getEndDate();
                    }
                    foundPrices = Main.getBean(PricesPDHelper.class).findAllPrices(priceListType, priceLists, plpc, invoiceHeader.getStartDate(), endDateForPriceDetermination, true);
                }
            }
            if (foundPrices == null || foundPrices.isEmpty()) {
                // If no price is found, the current price is cleared and the date map is left
                // without entries from this call.
                plpc.setCurrentPrice(priceListType, null);
            } else {
                Date gPriceDate = null;
                Iterator itP = allActivePriceListsPerDate.keySet().iterator();
                boolean found = false;
                Date maxDate = null;
                Date dummyDate = null;

                while (itP.hasNext()) {
                    if (invoicePriceDeterminationMethod == 2
                            && (priceListType == 1 || priceListType == 4)) {
                        date = (Date) itP.next();
                    } else {
                        date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (Date) itP.next(), hasBDE, directInvoiceAllServices);
                        if (forCompanyLLG) {
                            date = ABSDateUtils.getDatePlusDays(date, -1);
                        }
                    }
                    dummyDate = null;
                    if (maxDate == null)
                        maxDate = date;
                    // Until a price is accepted for this date, each candidate resets priority to
                    // its own value. After that, only candidates whose priority number is equal to
                    // or lower than the current one are considered.
                    int priority = 100;
                    boolean priceAddedToActivePricesPerDate = false;
                    for (Iterator it = foundPrices.iterator(); it.hasNext(); ) {
                        gPrice = (GenericPrice) it.next();
                        if (gPrice != null) {
                            if (priority > gPrice.getPriority() || !priceAddedToActivePricesPerDate) {
                                priority = gPrice.getPriority();
                            }
                            if (priority == gPrice.getPriority()) {
                                if (invoicePriceDeterminationMethod == 2
                                        && (priceListType == 1 || priceListType == 4)) {
                                    gPriceDate = gPrice.getStartDate();
                                } else {
                                    gPriceDate = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, gPrice.getStartDate(), hasBDE, directInvoiceAllServices);
                                }
                                if (forCompanyLLG) {
                                    gPriceDate = ABSDateUtils.getDatePlusDays(gPriceDate, -1);
                                }
                                // A candidate is accepted when its converted start is on or before
                                // the date, its end is on or after the date, and it starts later
                                // than the last accepted candidate. Any candidate is also accepted
                                // when the date lies before the invoice start. Each acceptance
                                // overwrites the map, so the last accepted price wins for that
                                // date.
                                if (((ABSDateUtils.compareSQLDates(gPriceDate, date) <= 0) && (ABSDateUtils.compareSQLDates(gPrice.getEndDate(), date) >= 0)
                                        || (ABSDateUtils.compareSQLDates(date, invoiceHeader.getStartDate()) < 0)) &&
                                        ((dummyDate == null) || (ABSDateUtils.compareSQLDates(dummyDate, gPriceDate) < 0)) || ABSDateUtils.compareSQLDates(date, invoiceHeader.getStartDate()) < 0) {
                                    allActiveRENTPricesPerDateForSize.put(date, new Double(gPrice.getPrice()));
                                    priceAddedToActivePricesPerDate = true;
                                    dummyDate = gPriceDate;
                                    // The current price is set only from dates equal to or later
                                    // than any seen before, so the plpc ends with the price
                                    // accepted for the latest date.
                                    if (ABSDateUtils.compareSQLDates(maxDate, date) <= 0) {
                                        plpc.setCurrentPrice(priceListType, gPrice);
                                        maxDate = date;
                                    }
                                }
                            }
                        }
                    }
                    // Dates with no accepted price get -999.0, so every date key ends up with a
                    // value.
                    if (!allActiveRENTPricesPerDateForSize.containsKey(date)) {
                        allActiveRENTPricesPerDateForSize.put(date, new Double(-999.0));
                    }
                }
            }
        }
        // Restores the original billing method, undoing the temporary change from 0 to 3.
        plpc.setBillingMethod(savBillingMethod);
    }

    /*
     *    Method transforms in monthly price when weekly price was get
     */
    public double transformInMonthlyPrice(final double weeklyPrice,
                                          final InvoiceHeader invoiceHeader,
                                          final double coefficient,
                                          final boolean hasBM2Excess,
                                          final int coefficientCalculationSS) {
        // Multiplies only when the price is not -999.0, the BM2Excess module is absent and
        // coefficientCalculationSS is not 1. Example: 12.5 with coefficient 4.33 gives 54.125,
        // which is then rounded to the currency's decimals.
        if ((weeklyPrice != -999.0) && !hasBM2Excess && (coefficientCalculationSS != 1)) {
            double monthlyPrice = weeklyPrice * coefficient;
            //round to the number of decimals for the customer
            return ABSNumberUtils.round(monthlyPrice, invoiceHeader.getCurrency().getDecimals());
        } else {
            return weeklyPrice;
        }
    }

    /**
     * Keeps the given date unchanged only when all of these hold: the BDE module is present, there
     * is no next period start, and the frequency is non-zero or all services are invoiced
     * directly. The entry must also have billing method 1 without changes per week, or billing
     * method 3 with inventory billing type 0 or 1. Otherwise the last day of that week is
     * returned. A billing method of 0 has already been turned into 3 by buildPricesPerDate at this
     * point.
     */
    private Date getLastDayOfWeek(Date invNextPeriodStartDate, long invFrequencyID, ProductListPerCustomer plpc, Date givenDate, boolean hasBDE, boolean directInvoiceAllServices) {
        Date date = null;
        if (hasBDE && invNextPeriodStartDate == null && (invFrequencyID != 0 || directInvoiceAllServices)
                && ((plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() == false)
                || (plpc.getBillingMethod() == 3 && (plpc.getInventoryBillingType() == 1 || plpc.getInventoryBillingType() == 0)))) {
            date = givenDate;
        } else {
            date = ABSDateUtils.getDateLastDayOfWeek(givenDate);
        }
        return date;
    }

    /**
     * A customer-specific code replaces the group's code and adds the custom description built
     * with 'X' and no language. Without one, the group is filled from InvoiceEntities, and its
     * description is resolved for the customer's language.
     */
    protected void fillPGDescription(Customer c, ProductGroup pg, InvoiceEntities invoiceEntities) throws ServerArchipelException {
        ProductGroupPerCustomer pgpc = null;
        if (productGroupsPerCustomer.containsKey(pg)) {
            pgpc = (ProductGroupPerCustomer) productGroupsPerCustomer.get(pg);
        } else {
            pgpc = new ProductGroupPerCustomer();
            pgpc.setCustomer(c);
            pgpc.setProductGroup(pg);
            try {
                pdProductGroupPerCustomer.loadInfo(pgpc, false);
                productGroupsPerCustomer.put(pg, pgpc);
            } catch (NoDataFoundException ndfe) {
                pgpc = null;
            }
        }
        if (pgpc != null && pgpc.getCustomCode() != null) {
            pg.setCode(pgpc.getCustomCode());
            pg.addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
        } else {
            invoiceEntities.getProductGroupFromList(pg);
            updateStrDescription(pg, c.getLanguage(), invoiceEntities);
        }
    }

    public TurnoverGroup getTurnoverGroupForInvoiceLineSubType(int invoiceLineType, int invoiceLineSubType) throws ServerArchipelException {
        return pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(invoiceLineType, invoiceLineSubType);
    }

    /**
     * Puts product lines first and all other lines after them. Each part is sorted by
     * ComparatorInvoiceLineSpecialCode using the invoice line sequences, and the combined list
     * replaces the header's lines.
     */
    private void sortInvoiceLines(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
        if(invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().isEmpty()) {

            ArrayList<InvoiceLine> linesPreOrdered1 = new ArrayList<>();
            ArrayList<InvoiceLine> linesPreOrdered2 = new ArrayList<>();
            for (InvoiceLine lineCrt : (ArrayList<InvoiceLine>) (ArrayList) invoiceHeader.getInvoiceLines()) {
                if(lineCrt instanceof InvoiceLineProduct) {
                    linesPreOrdered1.add(lineCrt);
                }
                else{
                    linesPreOrdered2.add(lineCrt);
                }
            }
            Map<Integer, Integer> invoiceLineSequences = invoiceEntities.getInvoiceLineSequences();
            Collections.sort(linesPreOrdered1, new ComparatorInvoiceLineSpecialCode(invoiceLineSequences, null));
            Collections.sort(linesPreOrdered2, new ComparatorInvoiceLineSpecialCode(invoiceLineSequences, null));
            linesPreOrdered1.addAll(linesPreOrdered2);
            invoiceHeader.setInvoiceLines(linesPreOrdered1);
        }
    }

    /**
     * Frequency ID 112 takes the coefficient of the current rent price (price type 2) when that
     * price is a CustomerRentPrice with a non-zero value, and otherwise the customer's contract
     * coefficient. Frequency ID 115 takes 4.33. Any result that is not positive, including the 0.0
     * from other frequencies, becomes 1.0.
     */
    public double getCoefficientCalculationForRent(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) {
        double coeff = 0.0;
        if(invoiceHeader.getInvoiceFrequency().getID() == 112) {
            GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
            if(rentPriceFromPLPC instanceof CustomerRentPrice)
                coeff = ((CustomerRentPrice)rentPriceFromPLPC).getCoefficient();
            if(coeff==0)
                coeff = invoiceHeader.getCustomer().getContractCoefficient();
        }
        else if(invoiceHeader.getInvoiceFrequency().getID() == 115) {
            coeff = 4.33;
        }

        return (coeff > 0 ? coeff : 1.0);
    }

    public ArrayList<ReasonCode> getAllReasonCodes(SelectionCriteria sc) throws ServerArchipelException {
        return pdReasonCode.getCollection(sc);
    }

    public boolean existsWashOrRentLine(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) {
        // True if any line of type 1 or 2 refers to the same product-list entry ID. Lines of these
        // types are cast to InvoiceLineProduct, so they must be product lines.
        return invoiceHeader.getInvoiceLines().stream()
                .filter(t -> (t).getInvoiceLineType().getType() == 1 || t.getInvoiceLineType().getType() == 2)
                .filter(t ->((InvoiceLineProduct)t).getProductListPerCustomer() != null)
                .anyMatch(t ->((InvoiceLineProduct)t).getProductListPerCustomer().getID() == plpc.getID());
    }

    public boolean existsRentLineWithBilledQty(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, WearerInventory wi) {
        // True only for a line of type 1 with a billed quantity above 0 whose product-list entry
        // and wearer employment IDs both match plpc and the wearer inventory's employment.
        return invoiceHeader.getInvoiceLines().stream()
                .filter(t -> (t).getInvoiceLineType().getType() == 1 && t.getBilledQty() > 0)
                .filter(t ->((InvoiceLineProduct)t).getProductListPerCustomer() != null && ((InvoiceLineProduct)t).getWearerEmployment() != null)
                .anyMatch(t ->((InvoiceLineProduct)t).getProductListPerCustomer().getID() == plpc.getID() && ((InvoiceLineProduct)t).getWearerEmployment().getID() == wi.getWearerEmployment().getID());
    }

    /**
     * Appends one loss line and one damage line to an invoice of a garment customer that already
     * has lines. If the garment check fails, the error is logged and the customer is treated as
     * not a garment customer, so nothing is added.
     */
    public void addDummyLines(InvoiceHeader invoiceHeader) {
        boolean isGarmentCust = false;
        try {
            isGarmentCust = pdCustomer.isGarmentCust(invoiceHeader.getCustomer().getID());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getOriginalMessage());
        }
        if(invoiceHeader.getInvoiceLines().isEmpty() || !isGarmentCust) return;
        invoiceHeader.getInvoiceLines().addAll(createLossAndDamageLinesFromInvoiceLine(invoiceHeader));
    }

    private Collection<? extends InvoiceLine> createLossAndDamageLinesFromInvoiceLine(InvoiceHeader invoiceHeader) {
        // A new, empty InvoiceEntities is passed to the line builders, so the dummy lines are
        // built without the generator's loaded entities.
        InvoiceEntities invoiceEntities = new InvoiceEntities();
        List<InvoiceLine> dummyLinesForCurrentInvoiceLine = new ArrayList<>(2);
        InvoiceLineLossCharge_Garments ilcg = Main.getBean(InvoiceLineLossCharge_Garments.class);
        try {
            dummyLinesForCurrentInvoiceLine.add(ilcg.createDummyLossLineFormInvoiceLine(invoiceHeader, invoiceEntities));
            dummyLinesForCurrentInvoiceLine.add(ilcg.createDummyDamageLineFormInvoiceLine(invoiceHeader, invoiceEntities));
            return dummyLinesForCurrentInvoiceLine;
        } catch (ServerArchipelException e) {
            // Failures while building either line are rethrown as InvoiceGenerationException, and
            // neither dummy line is added.
            throw new InvoiceGenerationException(e.getMessage(), e);
        }
    }

    /**
     * Loads the invoices for the route control, attaches the route control to each one and, when
     * invoicing, adds the dummy loss and damage lines before anything is written. The Vertex tax
     * tables are then filled through VertexCalculateTaxService, whose result is returned.
     */
    public long createVertexBatchAndLines(RouteControl routeControl, int vertexBatchControlStatus, boolean isUsedForInvoicing, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
        ArrayList<InvoiceHeader> invoices = (ArrayList) pdInvoiceHeader.getInvoiceHeadersForVertexBatchControl(routeControl.getID(), isUsedForInvoicing);
        invoices.stream().forEach(invoiceHeader -> invoiceHeader.setRouteControl(routeControl));
        if(isUsedForInvoicing) {
            invoices.stream().forEach(invoiceHeader -> addDummyLines(invoiceHeader));
        }
        if(invoices.isEmpty()) {
            // The missing-invoices warning goes to the progress listener only for runs that are
            // not invoicing, and only when a listener is given; the -2 is returned either way.
            if(!isUsedForInvoicing && proxyPL != null) {
                ABSResourceBundle resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
                proxyPL.setWarningMessage(resSettlement.getString("msgWarningVertexTagGenerateTaxPostingData2") + routeControl.getID());
            }
            return -2; // no invoices found for the route control
        }
        VertexCalculateTaxService vertexCalculateTaxService = Main.getBean(VertexCalculateTaxService.class);
        return vertexCalculateTaxService.writeIntoVertexTables(invoices, routeControl.getPlant(), routeControl.getRoute().getDepot(), vertexBatchControlStatus, isUsedForInvoicing);
    }

    /**
     * Work orders that are not direct invoices are checked against billing days; direct invoices
     * are checked against delivery days.
     */
    public boolean isBillingOrDeliveryDay(InvoiceSettingAndModulesReader settingsAndModules, WorkOrderLine wol, InvoiceHeader invoiceHeader) {
        if (!wol.getWorkOrder().isDirectInvoice()) {
            return isCustomerBilledForProductOnDate(settingsAndModules, wol.getProduct(), invoiceHeader);
        }
        return isCustomerDeliveredForProductOnDate(settingsAndModules,  wol.getProduct(), invoiceHeader);
    }

    public boolean isCustomerBilledForProductOnDate(InvoiceSettingAndModulesReader settingOrModuleReader, Product product, InvoiceHeader invoiceHeader) {
        // Requires US delivery days and a customer. Merchandise type 1 is checked against the
        // linen billing days and type 2 against the garment billing days, both on the invoice
        // date; any other type gives false.
        return settingOrModuleReader.isDeliveryDaysUS() && (invoiceHeader.getCustomer() != null
                && (product.getTypeOfMerchandise() == 1 &&
                invoiceHeader.getCustomer().isBilledLinenOnDate(invoiceHeader.getInvoiceDate())
                || product.getTypeOfMerchandise() == 2 &&
                invoiceHeader.getCustomer().isBilledGarmOnDate(invoiceHeader.getInvoiceDate())));
    }

    public boolean isCustomerDeliveredForProductOnDate(InvoiceSettingAndModulesReader settingOrModuleReader, Product product, InvoiceHeader invoiceHeader) {
        // Applies the same rule as the billing check, but tests the customer's delivery days for
        // linen and garments.
        return settingOrModuleReader.isDeliveryDaysUS() && (invoiceHeader.getCustomer() != null
                && (product.getTypeOfMerchandise() == 1 &&
                invoiceHeader.getCustomer().isDeliveredLinenOnDate(invoiceHeader.getInvoiceDate())
                || product.getTypeOfMerchandise() == 2 &&
                invoiceHeader.getCustomer().isDeliveredGarmOnDate(invoiceHeader.getInvoiceDate())));

    }

    /**
     * Returns the date of the first delivery day of type 'B' in the week that lies |noOfWeeks|
     * weeks after invoiceDate, formatted MM/dd/yy. Example: noOfWeeks -2 adds 14 days, moves to
     * that week's first day and adds the day number of the lowest-numbered 'B' day.
     */
    protected String getLossChargeDate(java.util.Date invoiceDate, int noOfWeeks, final List<DeliveryDay> lstDeliveryDays) {

        byte firstBDay = 0;
        // Sorting by day number makes findFirst pick the lowest-numbered 'B' day. With no 'B' day,
        // the offset stays 0 and the first day of the week is returned.
        List<DeliveryDay> lstSortDeliveryDays = lstDeliveryDays.stream()
                .sorted(Comparator.comparingInt(Day::getDayNumber))
                .collect(Collectors.toList());
        Optional<DeliveryDay> delDay = lstSortDeliveryDays.stream().filter( e -> e.getDeliveryType() == 'B').findFirst();
        if(!delDay.isEmpty()) {
             firstBDay = delDay.get().getDayNumber();
        }
        Calendar nextDate = ABSCalendar.getInstance();
        nextDate.clear();
        nextDate.setTime(invoiceDate);
        // Math.abs makes negative week counts move forward as well, so the result is never earlier
        // than the invoice date's week.
        nextDate.add(Calendar.DAY_OF_MONTH, Math.abs(noOfWeeks) * 7);
        Date firstBDayDate = new Date(nextDate.getTime().getTime());

        firstBDayDate = ABSDateUtils.getDateFirstDayOfWeek(firstBDayDate);

        nextDate.clear();
        nextDate.setTime(firstBDayDate);
        nextDate.add(Calendar.DAY_OF_MONTH, firstBDay);
        // The same Date object is updated in place with the shifted time before it is formatted.
        firstBDayDate.setTime(nextDate.getTime().getTime());
        return ABSDateUtils.formatDate("MM/dd/yy", firstBDayDate.toLocalDate());
    }



}
