/*
 * Builds the garment insurance lines of a periodical invoice from the customer's items in
 * circulation. doGeneratePeriodicalLines first checks the global selection, that line type 11 is
 * defined and the customer's insurance flag. It then checks the invoice week: with US delivery
 * days the invoice date must be the week's first linen billing date, otherwise no other invoice
 * may exist in that week. It then dispatches on the customer's insurance price type. The
 * per-customer path sums all items into one unpriced-product line; the per-product path builds
 * deduplicated product, size and finishing combinations and emits one line per combination. Both
 * paths feed quantities into the cost-center helpers ccrp and ccil, whose processing returns the
 * billed quantity and amount.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.rent.InvoiceLineRentInvoiceEntities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the container hand out a new instance on each lookup, so
 * invoiceInsuranceMethod and inherited per-run state are not shared between generator uses.
 */
@Service
@Scope("prototype")
public class InvoiceLineGarmentInsurancePeriodical extends AbstractInvoiceLineGenerator  {
    
    /**
     * Read once in postConstruct; value 1 bills getTotalCircInv() per item, any other value bills
     * getMaxInv(), in both cases minus getCogCircInv().
     */
    protected int       invoiceInsuranceMethod;
    
    /**
     * Passes 11 to the superclass, the same line type that doGeneratePeriodicalLines requires
     * through isInvoiceLineTypeDefined(11).
     */
    InvoiceLineGarmentInsurancePeriodical()
    {
        super(11, 0);
    }

    /**
     * The superclass initialisation runs first; only then is the insurance method copied from
     * settingsAndModules, so the field is set before any lines are generated.
     */
    @Override
    @PostConstruct
	public void postConstruct() {
		super.postConstruct();
		invoiceInsuranceMethod = settingsAndModules.getInvoiceInsuranceMethod();
	}

    /**
     * Entry point per invoice header; it returns without creating lines when any precondition or
     * the weekly check fails, and otherwise delegates to one of the two line builders with the
     * SQITEMSOTHERS collection.
     */
    public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException
    {
        // get defaults from global parameters
        InvoiceParametersForPeriodicalInvoiceDTO globalParam = (InvoiceParametersForPeriodicalInvoiceDTO) this.custInvGen.getGlobalParam();
        // Only selection values 0 and 2 let this generator run; any other value makes it return
        // before touching the customer.
        boolean includeOther = (globalParam.getPwbSelection() == 0 || globalParam.getPwbSelection() == 2);

        // validate precontitions before starting generating lines
        if ( ! includeOther || ! isInvoiceLineTypeDefined(11) || invoiceHeader.getCustomer().getGarmentInsurance() == 0 )
            return;

        // Defaults to true and is overwritten by whichever weekly check applies below, so exactly
        // one of the two branches decides whether lines are created.
        boolean createInsurace =true;
        ArrayList sqSubTypesRegularOrCombined = new ArrayList();
        sqSubTypesRegularOrCombined.add(Integer.valueOf(0));
        sqSubTypesRegularOrCombined.add(Integer.valueOf(2));

        // The rent invoice entities bean is attached to the customer parameters before any line is
        // built, so later steps reading the parameters find it set.
        InvoiceLineRentInvoiceEntities iLR_InvoiceEntities = Main.getBean(InvoiceLineRentInvoiceEntities.class);
        InvoiceParametersForCustomerDTO param = custInvGen.getParam();
        param.setInvoiceLineRentInvoiceEntities(iLR_InvoiceEntities);
        
        // These items are shared with the builders; the per-product path removes matched items
        // from this same list as it bills them.
        ArrayList<DTOSQItemsInCirculation> sqItemLines = (ArrayList<DTOSQItemsInCirculation>) this.custInvGen.getInitialCollection(CustomerCollection.SQITEMSOTHERS);
        
        Customer customer = invoiceHeader.getCustomer();
        // With US delivery days the garment (kind 2) and linen (kind 1) delivery days are reloaded
        // onto the customer first, because the first-of-week check below reads them from the
        // customer object.
        if (settingsAndModules.isDeliveryDaysUS()){
            customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
            customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 1));
            //check if invoice date belongs to first day of the week when has linen billing
            createInsurace = utilityBean.isFirstOfWeekBilledLinenOnDate(invoiceHeader.getInvoiceDate(), customer); 
            custInvGen.writeDebugMessage(6, "Customer GARMENT DELIVERY DAYS=" + customer.getGarmentDeliveryDays());
            custInvGen.writeDebugMessage(6, "Customer LINNEN DELIVERY DAYS=" + customer.getLinenDeliveryDays());
            custInvGen.writeDebugMessage(6, "Customer isFirstOfWeekBilledLinen On InvoiceDate=" + createInsurace);
            if (!createInsurace)
                custInvGen.writeDebugMessage(2, "Customer " + customer.getNumber() + " has no linnen billing date on invoice Date , insurance line(s) not created!");
        }else{
            //check if other invoice was generated
            long existingIHNr = -1;
            // Looks for another generated invoice of this customer and current business unit
            // between the first and last day of the invoice date's week; when the customer has
            // activities the search is narrowed to them.
            if (invoiceHeader.getCustomer().getAllCustomerActivities() != null)
                existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(), session.getCurrentBusinessUnit().getID(), ABSDateUtils.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate())
                                                                                                                              , ABSDateUtils.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate())
                                                                                                                              ,customer.getAllCustomerActivities()); 
            else
                existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(), session.getCurrentBusinessUnit().getID(), ABSDateUtils.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate())
                                                                                                                              , ABSDateUtils.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()));
            // existsGeneratedInvoice returns -1 when none is found, so any number of 0 or more
            // means another invoice exists and insurance is skipped for this week.
            boolean existsAnotherInvoice = (existingIHNr > -1);
            if (existsAnotherInvoice)
                custInvGen.writeDebugMessage(2, "Another invoice ( " + existingIHNr + ") found the invoice week for customer " + customer.getNumber() + ", insurance line(s) not created!"); 
            createInsurace = !existsAnotherInvoice;
        }
        if (!createInsurace)
            return;
        
        // Price type 0 prices on customer level, 1 on product level; any other value creates no
        // insurance line even though all checks passed.
        if (customer.getInsurancePriceType() == 0)
            createINSURANCEInvoiceLines_PricePerCustomer(invoiceHeader, sqItemLines);
        else if (customer.getInsurancePriceType() == 1)
            createINSURANCEInvoiceLines_PricePerProduct(invoiceHeader, sqItemLines);

       }


    /**
     * Produces at most one invoice line for all items together, priced with the customer's
     * insurance price valid on the header's end date.
     */
    protected void createINSURANCEInvoiceLines_PricePerCustomer(InvoiceHeader invoiceHeader, ArrayList sqItemLines) throws ServerArchipelException
    {
        // A null or empty list yields no line at all, not a zero-quantity line.
        if ( sqItemLines == null || sqItemLines.isEmpty() )
            return;

        // get the customer insurance price
        custInvGen.writeDebugMessage(2, "Create insurance lines defined on customer level");
        // A missing price becomes the sentinel -999 on the next line; the amount computations
        // below test for that value instead of null.
        IPOPrice poPrice = pdCustomerInsurancePrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());

        // calculate quantity and amounts
        double price = (poPrice == null) ? -999 : poPrice.getPrice();

        // billQty is the running total over all items and decides whether a line is created;
        // crtBilledQty holds one item's quantity.
        double billQty = 0;
        double crtBilledQty = 0;

        custInvGen.writeDebugMessage(2, "InvoiceInsuranceMethod=" + invoiceInsuranceMethod + ", Price=" + price);

        // Both lists collect every item of the customer, so the single line carries the totals
        // aggregated per cost center.
        ArrayList costCenterReportLines  = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();

        for (Iterator it = sqItemLines.iterator(); it.hasNext();)
        {
            DTOSQItemsInCirculation sqic = (DTOSQItemsInCirculation) it.next();

            // Example: with method 1, total 120 and cog 20 the item adds 100; with another method
            // and max 150 the same item adds 130. The result can be negative when the cog quantity
            // is larger.
            crtBilledQty = ((invoiceInsuranceMethod==1)?sqic.getTotalCircInv():sqic.getMaxInv()) - sqic.getCogCircInv();

            custInvGen.writeDebugMessage(5, "ProductID" + sqic.getProductID() +
                                            ", sizeDefID=" + sqic.getSizeDefID() +
                                            ", finMethID=" + sqic.getFinishingMethodID() +
                                            ", QTY=" + crtBilledQty +
                                            ", YEAR=" + sqic.getStatusQuoHeader().getYear() +
                                            ", WEEK=" + sqic.getStatusQuoHeader().getWeek());

            // The report list keys on cost center, year and week of the status quo header, while
            // the invoice list keys on cost center only, so one cost center may appear in several
            // report entries but one invoice entry.
            ccrp.insertOrUpdateCostCenterReport ( costCenterReportLines,  new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtBilledQty);
            ccil.insertOrUpdateCostCenterInvoice( costCenterInvoiceLines, new CostCenter(sqic.getCostCenterID()), crtBilledQty );

            billQty += crtBilledQty;
        }

        // Zero total means no line, but a negative total still produces one, since only inequality
        // with zero is tested.
        if (billQty != 0)
        {
            // Create Invoice Line
            String description = getInvLineDescription(invoiceHeader.getCustomer().getLanguage(), this.custInvGen.getInvoiceEntities().getPlantLanguage());

            // get the description for the insurance line
            //
            InfoForInsuranceLineDTO infoForInsuranceLine = this.invoiceLineUtilityBean.getInfoForInsurance(this.invoiceEntities, this.custInvGen, invoiceHeader.getCustomer().getLanguage(), invoiceHeader.getCustomer().getGarmentInsurance(), 0);

            // Sub type and description text come from the customer's language and garment
            // insurance setting; the text is appended to the base line description.
            int invLineSubType = infoForInsuranceLine.getInvLineSubType();
            description += infoForInsuranceLine.getDescription();

            // Sub type 0 means no insurance info was resolved, so the whole description, including
            // the base text, is replaced by a fixed warning.
            if ( invLineSubType == 0 )
            {
                description =  "Insurance unknown !!!";
            }

            // notRoundAmount only feeds the debug message; the amount put on the line comes from
            // the cost-center invoice processing further down.
            double notRoundAmount = 0;
            if (price != -999)
                notRoundAmount = billQty * price;

            custInvGen.writeDebugMessage(5, "notRoundAmount=" + notRoundAmount);

            // billQty is replaced by the processed report quantity, with a price factor of 1 and
            // the currency's invoice decimals plus 2, for example 4 decimals for a 2-decimal
            // currency.
            billQty = ccrp.processCostCenterReport(costCenterReportLines, price,  0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);

            // Without a price the amount stays 0, while the -999 sentinel is still passed as price
            // to the report processing and to the line.
            double notRoundedAmount = 0;
            if (price != -999)
                notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1, 1);

            // Product, size, finishing method and custom code are null because this line is not
            // tied to a product; the customer's default business unit is used as processing unit.
            InvoiceLine invLine = createProductInvoiceLine(invoiceHeader, null, null, null, null, description,
                                                         0,
                                                         0,
                                                         price, 0, billQty, 0, 0, notRoundedAmount,
                                                         invoiceHeader.getCustomer().getDefaultBU().getID(), 0, "", null, 0, 0);

            // The sub type, price and both cost-center lists are set on the returned line after
            // creation so the line keeps the per-cost-center breakdown.
            invLine.setInvoiceLineSubType(invLineSubType);
            invLine.setPrice(price);
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        }
    }


    /**
     * Emits one invoice line per product, size and finishing combination, in two passes: exact
     * sizes first, then the size "*" combinations, which take every leftover item of the same
     * product and finishing method.
     */
    protected void createINSURANCEInvoiceLines_PricePerProduct(InvoiceHeader invoiceHeader, ArrayList<DTOSQItemsInCirculation> sqItemLines) throws ServerArchipelException
    {
        if ( sqItemLines == null || sqItemLines.isEmpty() )
            return;

        custInvGen.writeDebugMessage(2, "Create insurance lines defined on product level");

        // local usage
        ProductListPerCustomer plpc;

        // The combinations are derived from the items themselves, so each line corresponds to at
        // least one item in circulation.
        ArrayList dummyPLPCs = getDummyPLPCsForInsurance(invoiceHeader.getCustomer(), sqItemLines, invoiceHeader.getEndDate());

        for (Iterator it = dummyPLPCs.iterator(); it.hasNext(); )
        {
            plpc = (ProductListPerCustomer)it.next();

            // size=* skipped to next loop
            if ( "*".equals(plpc.getSizeDefinition().getCode()) )
                continue;

            // When the map is missing an empty list is used; when the activity has no entry the
            // lookup yields null, which the check inside the loop also handles.
            HashMap allProcessingBUPerActivity = invoiceEntities.getProcessedInvoiceEntities().getAllProcessingBUPerActivity();
            ArrayList allProcessingBU = (allProcessingBUPerActivity != null)?(ArrayList) allProcessingBUPerActivity.get(plpc.getProduct().getProductGroup().getActivity()):new ArrayList();

            double                       price;
            ArrayList                    costCenterReportLines  = new ArrayList();
            ArrayList                    costCenterInvoiceLines = new ArrayList();
            ArrayList                    invoicelineActivitiesPerProcBU = new ArrayList();
            GenericPrice                 generalInsurancePrice;

            CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(invoiceHeader.getCustomer(), plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), 0);
            // Price kind 9 is the same kind that getDummyPLPCsForInsurance looked up; a missing
            // price becomes -999 on the next line.
            generalInsurancePrice = pdPrices.findPrice( 9, custProdSizeFM, invoiceHeader.getEndDate(), false );

            price = (generalInsurancePrice == null) ? -999 : generalInsurancePrice.getPrice();

            for (Iterator itLines = sqItemLines.iterator(); itLines.hasNext();)
            {
                DTOSQItemsInCirculation sqic = (DTOSQItemsInCirculation) itLines.next();

                // An item is billed on this line only when product, size definition and finishing
                // method IDs all equal those of the combination.
                if(plpc.getProduct().getID()== sqic.getProductID() && plpc.getSizeDefinition().getID() == sqic.getSizeDefID() && plpc.getFinishingMethod().getID() == sqic.getFinishingMethodID() )
                {
                    // Same quantity rule as the per-customer path: total or max inventory
                    // depending on invoiceInsuranceMethod, minus getCogCircInv().
                    double crtBilledQty = ((invoiceInsuranceMethod==1)?sqic.getTotalCircInv():sqic.getMaxInv()) - sqic.getCogCircInv();

                    custInvGen.writeDebugMessage(5, "ProductID" + plpc.getProduct().getID() +
                                                    ", sizeDefID=" + plpc.getSizeDefinition().getID() +
                                                    ", finMethID=" + plpc.getFinishingMethod().getID() +
                                                    ", Price=" + price +
                                                    ", QTY=" + crtBilledQty +
                                                    ", YEAR=" + sqic.getStatusQuoHeader().getYear() +
                                                    ", WEEK=" + sqic.getStatusQuoHeader().getWeek());
                    
                    ccrp.insertOrUpdateCostCenterReport ( costCenterReportLines,  new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtBilledQty);
                    ccil.insertOrUpdateCostCenterInvoice( costCenterInvoiceLines, new CostCenter(sqic.getCostCenterID()), crtBilledQty );
                    // The split per processing business unit is only recorded when the product's
                    // activity is handled by more than one processing unit.
                    if ( allProcessingBU != null && allProcessingBU.size() > 1 )
                    {
                        BusinessUnit bu = new BusinessUnit(sqic.getStatusQuoHeader().getProcessBusinessUnitID());
                        ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, bu, new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtBilledQty, 0);
                    }
                    // Removing the matched item keeps it from being billed again by a later
                    // combination or by the size "*" pass.
                    itLines.remove();
                }
            }

            // Here the finishing method's price factor is applied, unlike the per-customer path,
            // which passes 1.
            double billQuantity = ccrp.processCostCenterReport(costCenterReportLines, price,  0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());

            double notRoundedAmount = 0;
            if (price != -999)
                notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);

            // The per-processing-unit list is processed only when it holds more than one entry.
            if ( invoicelineActivitiesPerProcBU.size() > 1 )
            {
                ilap.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
            }

            // Product, size, finishing method, custom code and description, billing and soil-count
            // methods, and processing unit all come from the combination built in
            // getDummyPLPCsForInsurance.
            InvoiceLineProduct invLine = createProductInvoiceLine(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
                                                        plpc.getBillingMethod(),
                                                        plpc.getSoilCountMethod(),
                                                        price, 0, billQuantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc,  0, 0);
            // setAllRelatedInfo receives the three lists so the new line carries its cost-center
            // and processing-unit breakdowns.
            setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoicelineActivitiesPerProcBU, invLine);
            // Removing the handled combination leaves only size "*" combinations in dummyPLPCs
            // after this loop.
            it.remove();
        }

        // Second pass over the combinations left by the first, which by then are only the size "*"
        // ones.
        for (Iterator it = dummyPLPCs.iterator(); it.hasNext(); )
        {
            plpc = (ProductListPerCustomer)it.next();

            // only size=*
            if ( ! "*".equals(plpc.getSizeDefinition().getCode()) )
                continue;

            // Unlike the first pass, the map here comes straight from invoiceEntities and a
            // missing activity gives null, which the check inside the loop handles.
            ArrayList                    allProcessingBU = (ArrayList) invoiceEntities.getAllProcessingBUPerActivity().get(plpc.getProduct().getProductGroup().getActivity());

            double                       price;
            ArrayList                    costCenterReportLines  = new ArrayList();
            ArrayList                    costCenterInvoiceLines = new ArrayList();
            ArrayList                    invoicelineActivitiesPerProcBU = new ArrayList();
            GeneralInsurancePrice        generalInsurancePrice;

            CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(invoiceHeader.getCustomer(), plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), 0);

            // The returned price is cast to GeneralInsurancePrice; null still maps to the -999
            // sentinel.
            generalInsurancePrice = (GeneralInsurancePrice) pdPrices.findPrice( 9, custProdSizeFM, invoiceHeader.getEndDate(), false );

            price = (generalInsurancePrice == null) ? -999 : generalInsurancePrice.getPrice();

            for (Iterator itLines = sqItemLines.iterator(); itLines.hasNext();)
            {
                DTOSQItemsInCirculation sqic = (DTOSQItemsInCirculation) itLines.next();

                // match on product and finishing method only
                if(plpc.getProduct().getID()== sqic.getProductID() && plpc.getFinishingMethod().getID() == sqic.getFinishingMethodID() )
                {
                    double crtBilledQty = ((invoiceInsuranceMethod==1)?sqic.getTotalCircInv():sqic.getMaxInv()) - sqic.getCogCircInv();

                    custInvGen.writeDebugMessage(5, "ProductID" + plpc.getProduct().getID() +
                                                    ", sizeDef=*" +
                                                    ", finMethID=" + plpc.getFinishingMethod().getID() +
                                                    ", Price=" + price +
                                                    ", QTY=" + crtBilledQty +
                                                    ", YEAR=" + sqic.getStatusQuoHeader().getYear() +
                                                    ", WEEK=" + sqic.getStatusQuoHeader().getWeek());

                    ccrp.insertOrUpdateCostCenterReport ( costCenterReportLines,  new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtBilledQty);
                    ccil.insertOrUpdateCostCenterInvoice( costCenterInvoiceLines, new CostCenter(sqic.getCostCenterID()), crtBilledQty );
                    if ( allProcessingBU != null && allProcessingBU.size() > 1 )
                    {
                        BusinessUnit bu = new BusinessUnit(sqic.getStatusQuoHeader().getProcessBusinessUnitID());
                        ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, bu, new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtBilledQty, 0);
                    }
                    // Removal keeps an item from being counted by a second "*" combination with
                    // the same product and finishing method.
                    itLines.remove();
                }
            }

            // process quantities
            //
            double billQuantity = ccrp.processCostCenterReport(costCenterReportLines, price,  0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());

            double notRoundedAmount = 0;
            if (price != -999)
                notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);

            // Here the processing-unit split gets the plain invoice decimals, without the plus 2
            // used for the cost-center lists.
            if ( invoicelineActivitiesPerProcBU.size() > 1 )
                ilap.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor(), 1);

            InvoiceLineProduct invLine = createProductInvoiceLine(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
                                                        plpc.getBillingMethod(),
                                                        plpc.getSoilCountMethod(),
                                                        price, 0, billQuantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc, 0, 0);
            // The combination is not removed here, as dummyPLPCs is not read again after this
            // pass.
            setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoicelineActivitiesPerProcBU, invLine);
        }
    }

    /**
     * Turns each circulation item into a product, size and finishing combination, resolves its
     * insurance price, and keeps only the first combination per key. Descriptions, processing unit
     * and product group are loaded only for combinations that are kept.
     */
    protected ArrayList getDummyPLPCsForInsurance(Customer customer, ArrayList<DTOSQItemsInCirculation> sqItemLines, Date endDate) throws ServerArchipelException
    {
        ArrayList           allDummyPLPCs = new ArrayList();
        ProductListPerCustomer         plpc = null;

        for (Iterator it = sqItemLines.iterator(); it.hasNext();)
        {
            DTOSQItemsInCirculation sqic = (DTOSQItemsInCirculation) it.next();

            // New product, size and finishing objects are created from the item's IDs and filled
            // from the cached lists before any price lookup uses them.
            plpc = new ProductListPerCustomer();
            plpc.setCustomerID(customer.getID());
            plpc.setProduct(new Product(sqic.getProductID()));
            plpc.setSizeDefinition(new SizeDefinition(sqic.getSizeDefID()));
            plpc.setFinishingMethod(new FinishingMethod(sqic.getFinishingMethodID()));

            invoiceLineUtilityBean.loadProductFromList(plpc.getProduct());
            invoiceLineUtilityBean.loadSizeDefinitionFromList(plpc.getSizeDefinition());
            invoiceLineUtilityBean.loadFinishingMethodFromList(plpc.getFinishingMethod(), customer.getLanguage());

            CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(customer, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), 0);
            GenericPrice price = null;
            GeneralInsurancePrice generalInsurancePrice = null;

            // With the product-level module, the combination takes whatever size definition
            // custProdSizeFM holds after the lookup and stores the price under kind 9.
            if (settingsAndModules.isModuleCustomerInsurancePriceProduct())
            {
                //get the insurance price defined at product level
                //
                price = pdPrices.findPrice( 9, custProdSizeFM, endDate, false );
                plpc.setSizeDefinition(custProdSizeFM.getSizeDefinition());
                plpc.setCurrentPrice(9, price);
            }
            else
            {
                //get the general insurance price
                //
                generalInsurancePrice = (GeneralInsurancePrice) pdPrices.findPrice( 9, custProdSizeFM, endDate, false );

                // Without the module, a found general price with a different size definition
                // replaces the item's size, so several items can collapse into one combination
                // under the size the price belongs to.
                if (generalInsurancePrice != null && ! generalInsurancePrice.getSizeDefinition().equals(plpc.getSizeDefinition()))
                    plpc.setSizeDefinition(generalInsurancePrice.getSizeDefinition());

                plpc.setCurrentPrice(9, generalInsurancePrice);
            }

            // The duplicate check runs after the size is resolved, so items that end up with the
            // same product, size and finishing method produce one combination.
            boolean alreadyPutInArray = belongToArray(plpc, allDummyPLPCs);

            if ( alreadyPutInArray )
                continue;

            // The size definition is reloaded because it may have been replaced by the price
            // lookup above.
            invoiceLineUtilityBean.loadSizeDefinitionFromList(plpc.getSizeDefinition());
            invoiceEntities.updateStrDescription(plpc.getProduct(), customer.getLanguage());
            invoiceEntities.updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
            invoiceEntities.updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

            boolean found = false;
            try
            {
                ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
                pgpc.setCustomer(customer);
                pgpc.setProductGroup(plpc.getProduct().getProductGroup());

                // The processing unit is set before loadInfo, so it stays set even when no
                // customer-specific product group exists and loadInfo throws.
                plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID()));
                pdProductGroupPerCustomer.loadInfo( pgpc, false );

                // A customer product group with a custom code overrides the group's code and adds
                // the custom description under type 'X'; otherwise found stays false and the
                // defaults are used.
                if (pgpc.getCustomCode() != null)
                {
                    plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
                    plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
                    found = true;
                }
            }
            catch( NoDataFoundException e )
            {
                // no customer specific product group, defaults are used below
            }

            // Reached when no customer-specific group was found or its custom code was null; the
            // product group is then filled from the default entities in the customer's language.
            if ( ! found )
            {
                // get info from default entities
                //
                invoiceEntities.getProductGroupFromList(plpc.getProduct().getProductGroup());
                invoiceEntities.updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
            }

            allDummyPLPCs.add(plpc);
        }

        return allDummyPLPCs;
    }

    /**
     * Linear scan over the kept combinations, so building the list costs time proportional to the
     * square of the item count.
     */
    protected boolean belongToArray(ProductListPerCustomer plpc, ArrayList plpcs)
    {
        for (Iterator it = plpcs.iterator(); it.hasNext();)
        {
            ProductListPerCustomer crtPlpc = (ProductListPerCustomer) it.next();
            // A match needs equal customer IDs and equal product, size definition and finishing
            // method objects as judged by their equals methods.
            if ((crtPlpc.getCustomerID() == plpc.getCustomerID()) &&
                 crtPlpc.getProduct().equals(plpc.getProduct()) &&
                 crtPlpc.getSizeDefinition().equals(plpc.getSizeDefinition()) &&
                 crtPlpc.getFinishingMethod().equals(plpc.getFinishingMethod()))
                return true;
        }
        // Returns false for an empty list, so the first combination is always kept.
        return false;
    }

}
