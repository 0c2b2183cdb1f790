/*
 * Builds the sales invoice lines of one invoice header from four sources: delivered amounts per
 * customer product list entry (PLPC), client delivery note (CDN) lines of residential clients,
 * sales and credit work orders with their emblems, and sold quantities gathered by wash
 * processing. Each path first collects quantities and amounts into cost center report lines, cost
 * center invoice lines and per-business-unit activities. Processors then turn these into the
 * billed quantity and amount before createProductInvoiceLine builds the line. State shared across
 * the calls lives in inherited fields such as custInvGen, invoiceEntities and settingsAndModules,
 * and in the processed-entities object of the invoice entities, which collects consumed CDN lines,
 * invoiced work orders and garment sales history records.
 */
package obvatia.bl.invgen.line.sales;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerAdditional;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.ProductSizePriceWole;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForClientDTO;
import obvatia.bl.invgen.comparator.ComparatorDistributionPoint;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;
import obvatia.bl.invgen.line.InvoiceLineActivityProcess;
import obvatia.bl.invgen.line.InvoiceLineAmountsEnum;
import obvatia.bl.invgen.line.InvoiceLinePLPCAmounts;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.wash.InvoiceEntitiesWash;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * With prototype scope the Spring container hands out a new instance for each lookup, so fields
 * set during a run, such as custInvGen and customer, belong to that one generator.
 */
@Service
@Scope("prototype")
@SuppressWarnings({"unchecked","rawtypes"})
public class InvoiceLineSales extends AbstractInvoiceLineGenerator_PLPCbased implements DescriptionForEmblemUserDefinedInterface{
    
    // Passes 5 and 0 to the PLPC-based base generator; 5 is the invoice line type checked through
    // isInvoiceLineTypeDefined and shouldInvoice(5,0) everywhere in this class.
    InvoiceLineSales()
        { super(5,0); }


    // Produces at most one sales line for the given PLPC, and only when line type 5 is defined in
    // the customer generator, has an entry in the invoice line types and the PLPC reports it
    // should be invoiced for 5 and 0.
    @Override
    public void doGenerateDirectLines(ProductListPerCustomer plpc,InvoiceHeader invoiceHeader)
    throws ServerArchipelException {
        if(!custInvGen.isInvoiceLineTypeDefined(5)) return;
        if( invoiceEntities.getInvoiceLineTypes().get(5) !=null
            && plpc.shouldInvoice(5,0) ) {
                int directInvoiceHandlingCharges=settingsAndModules.getDirectInvoiceHandlingCharges();
                // A line is skipped only when all four tests fail together: US delivery days are
                // on, the direct-invoice handling-charge setting is 1 or 2 (or the AUJ custom
                // module is active), the PLPC is not billed on the invoice date, and the AUSCUSTOM
                // module is absent. With AUSCUSTOM the line is always created here, and
                // createSalesInvoiceLine zeroes its billed quantity instead.
                if (!settingsAndModules.isDeliveryDaysUS() || 
                    !(directInvoiceHandlingCharges==1 || directInvoiceHandlingCharges==2 || settingsAndModules.isModuleAUJCustom()) ||
                    plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) || 
                    systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM)) {
                      createSalesInvoiceLine(plpc,invoiceHeader);  
                    } else {
                       custInvGen.writeWarningLOG("\t\tPLPC has no billing day. No SALES lines will be created!");
                    }
        }
    }

    /**
     * Create Sales invoice line based on delivery note lines (delivery dates)
     * @param plpc (Invoiceable product/size/price information)
     * @param invoiceHeader Invoice Header from Customer header.
     */

    private void createSalesInvoiceLine(ProductListPerCustomer plpc,
                                        InvoiceHeader invoiceHeader)
    throws ServerArchipelException {
        // The delivery notes come from the customer generator's initial collection; they feed the
        // per-PLPC calculation of delivered amounts.
        ArrayList<PackingNote> deliveryNotes = (ArrayList<PackingNote>)custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE);
        Customer customer = invoiceHeader.getCustomer();
        // Price and discount are read from slot 4 of the PLPC, the same slot the residential path
        // fills with setCurrentPrice and setCurrentDiscount.
        double price = plpc.getCurrentPriceValue(4);
        double discount = plpc.getCurrentDiscountValue(4);
        InvoiceLinePLPCAmounts invoiceLineAmount = invoiceEntities.getCalculatedAmountsPerPLPC(custInvGen,deliveryNotes,plpc);
        // The delivered amount is taken from the calculated map under DELIVEREDAMOUNT and is
        // passed to the line as the delivered quantity, separate from the billed quantity worked
        // out below.
        double deliveredAmount = invoiceLineAmount.getCalculatedAmountsPerPLPC().get(InvoiceLineAmountsEnum.DELIVEREDAMOUNT);                                            
        // When checkInvoiceLineData rejects product, size, finishing method, price or delivered
        // amount, no line is created for this PLPC.
        if( !invoiceLineUtilityBean.checkInvoiceLineData(custInvGen,plpc.getProduct(),plpc.getSizeDefinition(),
            plpc.getFinishingMethod(),price,deliveredAmount,"Sales",invoiceHeader.getCustomer().getNumber())) {
                return;
        }
        /*AUS custom: no invoice line for a "*" size of a product with merchandise type 2*/
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM)
            && "*".equals(plpc.getSizeDefinition().getCode()) 
            && plpc.getProduct().getTypeOfMerchandise()== 2) {
            // The product with the "*" size is logged before leaving, so the missing line can be
            // traced in the log.
            logProductWithNoValidSize(plpc.getProduct(),plpc.getSizeDefinition());
                return;
        }
        // When the billing-method-4 bill-on-billing-day rule applies to this PLPC's billing
        // method, the billed quantity is the sum of deliveries since the last billing day up to
        // the route's driving date; otherwise it equals the delivered amount.
        double billedQty= settingsAndModules.isBM4AndSSBm4BillOnBDayOnly(plpc.getBillingMethod()) ? 
            getSumDeliveriesSinceLastBillingDay(invoiceHeader.getRouteControl().getDrivingDate(),plpc):deliveredAmount;
        // The extended flag is on with US delivery days or when the customer's payment method is
        // 1, and it is handed to createProductInvoiceLineUS.
        boolean extended=settingsAndModules.isDeliveryDaysUS() 
                         || customer.getPaymentMethod()==1;
        /*AUS custom: remember whether the PLPC is billed on the invoice date*/
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM)) {
           // The map in invoiceEntities keeps, per PLPC ID, whether that PLPC is billed on the
           // invoice date, so later steps of the same invoice run can look it up.
           invoiceEntities.getBm4PlpcBillingDayForSales().put(plpc.getID(),
           plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()));}
        // Under AUSCUSTOM a PLPC not billed on the invoice date still gets a line, which keeps its
        // delivered amount but has billed quantity 0 and extended off.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM) && 
            !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
            billedQty=0;
            extended=false;
        }
        // Special charges combine the PLPC-specific charges with the customer's special charges
        // for line type 5; the customer's charge amounts are passed next to them.
        InvoiceLineProduct salesInvoiceLine = createProductInvoiceLineUS(invoiceHeader,plpc.getProduct(),plpc.getSizeDefinition(),
                                                        plpc.getFinishingMethod(),plpc.getCustomCode(),
                                                        plpc.getCustomDescription(),plpc.getBillingMethod(),plpc.getSoilCountMethod(),
                                                        price,discount,deliveredAmount,billedQty,
                                                        0, extended,taxGroup,
                                                        PersistentObject.union(invoiceEntities.getSpecialCharges(custInvGen,invoiceHeader, plpc),
                                                        (List)invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(5)),
                                                        invoiceEntities.getCustSpecChargeAmounts(customer),
                                                        0.0,true,
                                                        plpc.getProcessBU_ID(),plpc, false);
        // The size group price adjustment runs before the line is numbered and added, so the audit
        // entry below is written for the finished line.
        setSpecialSizeGroupPrice(salesInvoiceLine, plpc, invoiceHeader,4);
        // Line numbers come from a counter in invoiceEntities that is incremented on each call, so
        // lines from every generator sharing those entities are numbered in sequence.
        salesInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
        salesInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
        invoiceHeader.getInvoiceLines().add(salesInvoiceLine);
        // The audit record stores the price used for this line, read from slot 4.
        createInvoicePriceAuditInfoProduct(invoiceHeader,plpc,salesInvoiceLine,price,4);
    }

    @Override
    protected String getInvoiceLineGeneratorName() {
        // The name comes from the SALES entry of the generator enumeration.
        return InvoiceLineGenerator.SALES.getName();
    }
    
    // Creates residential client sales lines: first one line per PLPC (plus one per size for "*"
    // PLPCs), then lines for CDN products that have no PLPC. The CDN list is consumed as lines are
    // matched.
    public void doGenerateResidentialLines(AbstractCustomerInvoiceGenerator custInvGen,ClientInvoiceGenerator clientInvGen,
                                           InvoiceHeader invoiceHeader, 
                                           InvoiceEntities invoiceEntities) 
    throws ServerArchipelException{
        // The field is set first because this method and createSalesClientInvoiceLine call
        // custInvGen directly.
        this.custInvGen=custInvGen;
        if(!isInvoiceLineTypeDefined(5)) return;
        InvoiceParametersForClientDTO parameters = clientInvGen.getInvoiceParametersForClientDTO();
        ArrayList plpcLines = parameters.getPlpcLines();
        // Nothing is produced when there are no PLPC lines or no CDN lines for the client.
        if(plpcLines==null || plpcLines.isEmpty()) return;
        ArrayList cdnLines = parameters.getCdnLines();
        if(cdnLines==null || cdnLines.isEmpty()) return;
        boolean customerIsCappedClientInvoice = hasModule(ABSModules.CAPPEDCLIENTINVOICES);
        custInvGen.writeDebugMessage(1, "Create SALES Invoice Lines");
        // The inventory category is looked up once for the client category, with the
        // capped-client-invoice flag; it is later stamped on each created line when found.
        InventoryCategory ic = invoiceLineUtilityBean.getInventoryCategory(invoiceEntities.getAllInventoryCategory(), 
            -1l, parameters.getClientCategoryID(), customerIsCappedClientInvoice, 3);
        List<PriceListPerCustomer> wPriceLists = parameters.getwPriceLists();
        List<DiscountListPerCustomer> wDiscountLists = parameters.getwDiscountLists();
        Iterator it = plpcLines.iterator();
        while(it.hasNext()){
            ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
            // PLPCs that should not be invoiced for type 5 and 0 are skipped before any pricing or
            // logging.
            if(!plpc.shouldInvoice(5,0)) {continue;}
            custInvGen.writeDebugMessage(2, "PROCESS PLPC " + plpc.getProduct().getCode() + "," +
                                         plpc.getSizeDefinition().getCode() + "," +
                                         plpc.getFinishingMethod().getCode());

            //a "*" size definition gets a separate line for each size definition found in the CDN lines
            if(plpc.getSizeDefinition().getCode().equals("*")){
                // Each PLPC built here from the CDN lines gets its own line with dummyPLPC false,
                // so the delivery-date activity check still applies. The matched CDN lines are
                // removed from cdnLines, so the "*" PLPC processed right after does not count them
                // again.
                List<ProductListPerCustomer> dummyPLPCs = getDummyPLPCLinesFromCDNLines(invoiceHeader, plpc, cdnLines,wPriceLists,wDiscountLists);
                if(dummyPLPCs!=null){
                    Iterator<ProductListPerCustomer> itDummy=dummyPLPCs.iterator();
                    while(itDummy.hasNext()){
                        ProductListPerCustomer dummyPLPC = itDummy.next();
                        createSalesClientInvoiceLine(clientInvGen, invoiceHeader, dummyPLPC, cdnLines, invoiceEntities.getProcessedInvoiceEntities().getProcessedCDNLines(), ic,false);
                    }
                }
            }
            // There is no else branch: the "*" PLPC itself is also priced and passed on. The sales
            // price covers the invoice start and end dates, and the discount uses the end date
            // with the flag set when a product exists whose merchandise type is not 1.
            plpc.setCurrentPrice(4,
                                 pdPrices.findSalesPrice(invoiceHeader.getCustomer().getID(),plpc,
                                 invoiceHeader.getStartDate(),invoiceHeader.getEndDate()));
            plpc.setCurrentDiscount(4,
                                    pdPrices.findDiscount(4,wDiscountLists, plpc,
                                    invoiceHeader.getEndDate(),
                                    plpc.getProduct()!=null&&plpc.getProduct().getTypeOfMerchandise()!=1));
            // The prices just stored in slot 4 are what createSalesClientInvoiceLine reads for its
            // amount.
            createSalesClientInvoiceLine(clientInvGen, invoiceHeader, plpc, cdnLines, invoiceEntities.getProcessedInvoiceEntities().getProcessedCDNLines(), ic,false);
        }
        // Picks up CDN products not covered by any PLPC. Each call works on the remaining
        // cdnLines, and the loop ends when getDummyPLPCfromCDN returns null.
        ProductListPerCustomer plpc = getDummyPLPCfromCDN(cdnLines,invoiceHeader.getCustomer(),invoiceHeader.getEndDate(),wPriceLists,wDiscountLists,5,null);
        while(plpc!=null){
            // A returned PLPC with customer ID -1 is only logged as an activity with a different
            // frequency and gets no line.
            if(plpc.getCustomerID()==-1){
                custInvGen.writeDebugMessage(2, "PRODUCT "+ plpc.getProduct().getCode() + "," +
                                             plpc.getSizeDefinition().getCode() + "," +
                                             plpc.getFinishingMethod().getCode() + " will not be invoiced: Activity with different frequency");
            } else {
                custInvGen.writeDebugMessage(2, "PROCESS PRODUCTS NOT IN PLPC " + plpc.getProduct().getCode() + "," +
                                             plpc.getSizeDefinition().getCode() + "," +
                                             plpc.getFinishingMethod().getCode());
                // dummyPLPC true skips the active-date check, so every matching remaining CDN line
                // is taken regardless of delivery date.
                createSalesClientInvoiceLine(clientInvGen, invoiceHeader, plpc, cdnLines, invoiceEntities.getProcessedInvoiceEntities().getProcessedCDNLines(), ic,true);
            }
            plpc = getDummyPLPCfromCDN(cdnLines,invoiceHeader.getCustomer(),invoiceHeader.getEndDate(),wPriceLists,wDiscountLists,5,null);
        }
    }

    // Matches the CDN lines against one PLPC, removes the matched ones from cdnLines, and groups
    // them by budget code. It then creates one invoice line per budget code, links the grouped CDN
    // lines to it, and spreads its amount over processing business units.
    protected void createSalesClientInvoiceLine(ClientInvoiceGenerator clientInvGen, InvoiceHeader invoiceHeader,
                                                ProductListPerCustomer plpc,ArrayList cdnLines,ArrayList processedCDNLines,
                                                InventoryCategory ic,boolean dummyPLPC)
    throws ServerArchipelException{
        if(cdnLines==null||cdnLines.isEmpty()) return;
        boolean checkInternalBusinessUnit = settingsAndModules.isCheckInvoicedBU();
        int clientInvoicedBasedOn=custInvGen.getSettingOrModule().getClientInvoicedBasedOn();
        // Budget management invoicing counts as textile controlling here, so either module enables
        // budget codes.
        boolean hasTextileControlling = hasModule(ABSModules.TEXTILECONTROLLING)||hasModule(ABSModules.BUDGETMGMTINVOICING);
        boolean hasWeekStatistics = hasModule(ABSModules.WEEKSTATISTICS);
        CostCenterReportProcess ccrp=Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil=Main.getBean(CostCenterInvoiceLineProcess.class);
        InvoiceLineActivityProcess invLineActivity=Main.getBean(InvoiceLineActivityProcess.class);
        // The quantity sum is only used without week statistics; with week statistics the quantity
        // comes from the cost center report lines.
        double quantity = 0;
        // Maps each budget code to the CDN lines consumed under it, so each line can later be
        // linked to the invoice line of its own budget.
        HashMap cprocessedHash = new HashMap();
        HashMap costCenterInvoiceLinesPerBudget = new HashMap();
        HashMap costCenterReportLinesPerBudget = new HashMap();
        HashMap invoiceLineActivitiesPerBudget = new HashMap();
                
        // A budget is used only when textile controlling is on, the PLPC budget usage is 2, its
        // budget definition covers the invoice end date (start on or before it, end on or after
        // it), is flagged for invoicing, and the product's merchandise type is 3. A budget running
        // through the whole year covers a mid-year end date, so useBudget becomes true.
        boolean useBudget = false;
        String budgetCode = "";
        if (hasTextileControlling && plpc.getBudgetUsage() == 2) {
            if (plpc.getCustomerBudegetDef() != null) {
                CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
                if (ABSDateUtils.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0
                    && ABSDateUtils.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0
                    && budget.isUsedForInvoicing()
                    && plpc.getProduct().getTypeOfMerchandise() == 3) {
                        useBudget = true;
                        }

            }
        }
        Iterator it = cdnLines.iterator();
        while(it.hasNext()){
            ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
            // A dummy PLPC skips only the active-date check; the product/size/finishing check
            // applies to every PLPC.
            if(invoiceLineUtilityBean.lineBelongToPLPC(plpc,cdnl.getProduct(),cdnl.getSizeDefinition(),cdnl.getFinishingMethod()) &&
                (plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate())||dummyPLPC)) {
                // The distribution point of the note's client provides the cost center and is
                // checked against the PLPC's no-budget distribution points.
                DistributionPoint dp = pdClient.getDipAndCC(cdnl.getClientDeliveryNote().getClient().getID());
                if (hasWeekStatistics ) {
                    
                    // Budget codes are only set on the week-statistics path, so without week
                    // statistics budgetCode keeps its initial "" and all matched lines fall into
                    // one group.
                    budgetCode = "";
                    if (hasTextileControlling && useBudget){
                        if (cdnl.isNoDepartmentBudget()) 
                        {
                            budgetCode = "";
                        } else {
                            budgetCode = plpc.getCustomerBudegetDef().getCode();
                        }
                        // A distribution point listed among the PLPC's no-budget points clears the
                        // budget code, so its quantities are invoiced without budget.
                        if(!"".equals(budgetCode))
                        {
                            List<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
                            if (list!=null)
                            for(PLPCDistribPointNoBudget plpcDistribPointNoBudget:list)
                            {
                                if(dp.equals(plpcDistribPointNoBudget.getDistributionPoint()))
                                {
                                    budgetCode = "";
                                    break;
                                }
                            }
                        }
                    }
                    // Year and week are taken from the delivery date and key the cost center
                    // report entry on the delivery-based path.
                    int year = ABSDateUtils.getYearNumberOfWeek(cdnl.getClientDeliveryNote().getDeliveryDate());
                    int week = ABSDateUtils.getWeekNumber(cdnl.getClientDeliveryNote().getDeliveryDate());
                    CostCenter cc = dp.getCostCenter();
                    custInvGen.writeDebugMessage(3, "ClientDeliveryNoteLineID=" + cdnl.getID() 
                                                    +", countedAndScannedOut=" + (cdnl.getQtyCountedOut()+cdnl.getQtyScannedOut())
                                                    +", countedAndScannedIn=" + (cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn()) 
                                                    +", CostCenterID=" + cc.getID());
                    // Setting value 0 bills delivered quantities (counted plus scanned out, e.g. 3
                    // + 2 = 5) in the delivery week; any other value bills returned quantities
                    // (counted plus scanned in) in the year and week of the note's batch.
                    if(clientInvoicedBasedOn == 0) {
                        ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget,cc, year,week,
                                                         cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut(),budgetCode);
                        ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget,cc, cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut(), false,budgetCode);
                    } else {
                        ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget,cc, 
                                                         cdnl.getClientDeliveryNote().getBatch().getYear(),
                                                         cdnl.getClientDeliveryNote().getBatch().getWeek(),
                                                         cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(),budgetCode);
                        ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget,cc, cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), false,budgetCode);
                    }
                } else {
                    // Without week statistics no cost center lines are kept; only the total
                    // quantity under the same out or in rule is summed.
                    quantity += clientInvoicedBasedOn==0?cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut():
                                                         cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn();
                }
                if (checkInternalBusinessUnit || hasWeekStatistics) {
                    // The activities are kept per budget code, as the cost center lines are, so
                    // each budget's invoice line gets only its own activities.
                    ArrayList invoiceLineActivitiesPerProcBU = (ArrayList) invoiceLineActivitiesPerBudget.computeIfAbsent(budgetCode, k -> new ArrayList());
                    // The delivery-based call passes the delivery date, while the return-based
                    // call passes the batch year and week plus false.
                    if(clientInvoicedBasedOn == 0) {
                        invLineActivity.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, 
                                                                            cdnl.getClientDeliveryNote().getProcessBU(),
                                                                            null,
                                                                            cdnl.getClientDeliveryNote().getDeliveryDate(),
                                                                            cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut());
                    } else {
                        invLineActivity.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, 
                                                                            cdnl.getClientDeliveryNote().getProcessBU(),
                                                                            null,
                                                                            cdnl.getClientDeliveryNote().getBatch().getYear(),
                                                                            cdnl.getClientDeliveryNote().getBatch().getWeek(),
                                                                            cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(),false);
                    }
                }
                //keep track of the latest ClientDeliveryNote processed
                if(clientInvGen.getLatestClientDeliveryNote()==null ||
                    ABSDateUtils.compareSQLDates(clientInvGen.getLatestClientDeliveryNote().getDeliveryDate(),cdnl.getClientDeliveryNote().getDeliveryDate())<0 ) 
                    {clientInvGen.setLatestClientDeliveryNote(cdnl.getClientDeliveryNote());}
                // Removing the line from the caller's cdnLines keeps later PLPCs and the
                // dummy-PLPC loop from invoicing it a second time.
                it.remove();
                // The consumed line is stored under its budget code, creating the list on first
                // use.
                ArrayList cprocessed = ((ArrayList)cprocessedHash.get(budgetCode));
                if (cprocessed != null){
                    cprocessed.add(cdnl);
                } else {
                    cprocessed = new ArrayList();
                    cprocessed.add(cdnl); 
                    cprocessedHash.put(budgetCode, cprocessed);
                }
            }
        }
         
        InvoiceLineActivityProcess ila=Main.getBean(InvoiceLineActivityProcess.class);
        // A line is made when week statistics produced cost center report lines or the summed
        // quantity is positive; otherwise no invoice line is created for this PLPC.
        if ((hasWeekStatistics && costCenterReportLinesPerBudget!=null && !costCenterReportLinesPerBudget.isEmpty()) || quantity>0){
            // On the quantity-only path the map is empty, so one entry is added under budgetCode
            // (then "") with a null value, making the loop below run exactly once.
            if (costCenterReportLinesPerBudget.isEmpty()) costCenterReportLinesPerBudget.put(budgetCode, null);
            Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator();
            while (itCostCenterReportLinesPerBudget.hasNext()){
                String budget = (String)itCostCenterReportLinesPerBudget.next();
                ArrayList costCenterReportLines= (ArrayList)costCenterReportLinesPerBudget.get(budget);
                ArrayList costCenterInvoiceLines= (ArrayList)costCenterInvoiceLinesPerBudget.get(budget);
                ArrayList invoiceLineActivitiesPerProcBU = (ArrayList)invoiceLineActivitiesPerBudget.get(budget);
                // Price and discount are read from slot 4, filled by the caller before this method
                // runs.
                double price = plpc.getCurrentPriceValue(4);
                double discount = plpc.getCurrentDiscountValue(4);
                double notRoundedAmount = 0.0;
                if (costCenterReportLines!= null && !costCenterReportLines.isEmpty()) { 
                        // With cost center lines the quantity comes from the report processor and
                        // the amount from the invoice processor, both working with two extra
                        // decimals and the finishing method's price factor; a price of -999.0
                        // leaves the amount at 0.
                        quantity = ccrp.processCostCenterReport(costCenterReportLines,price,discount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor());
                        if (price != -999.0) {
                            notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines,price,discount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(),1);
                        }   
                        if (hasWeekStatistics) {
                                ila.processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU,price,discount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(),1);

                        }    
                } else {
                    // Without cost center lines the amount is price / priceFactor * quantity *
                    // (100 - discount) / 100, rounded to the currency's invoice decimals; price
                    // 10, factor 1, quantity 5 and discount 20 give 40.00.
                    if (price != -999.0) notRoundedAmount = ABSNumberUtils.round(price / plpc.getFinishingMethod().getPriceFactor() * quantity * (100 - discount) / 100, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
                }   
                // The budget code of this group is passed to the line, so each budget gets its own
                // invoice line with its own cost center data.
                InvoiceLine invLine = createProductInvoiceLine(invoiceHeader,plpc.getProduct(),plpc.getSizeDefinition(),
                                       plpc.getFinishingMethod(),plpc.getCustomCode(),
                                       plpc.getCustomDescription(),plpc.getBillingMethod(),plpc.getSoilCountMethod(),
                                       price,discount,quantity,
                                       0,0L,notRoundedAmount,plpc.getProcessBU_ID(),
                                       0,budget,plpc, 0,
                                       0.0);
                // The temporary ID comes from a counter in the client invoice generator, so lines
                // from different PLPCs get different temporary IDs.
                invLine.setTemporarDummyID(clientInvGen.incrementCrtTemporarDummyID());
                setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU, invLine);
                if (ic != null) {
                    invLine.setInventoryCategoryCode(ic.getCategoryCode());
                    invLine.setInventoryCategoryID(ic.getID());
                }
                // Each CDN line of this budget gets the new invoice line and the price (null when
                // it is -999.0) and is added to the processed CDN lines shared through the invoice
                // entities.
                ArrayList cprocessed = ((ArrayList)cprocessedHash.get(budget));
                if (cprocessed != null)
                {
                        it = cprocessed.iterator();
                        while (it.hasNext()){
                            ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
                
                            cdnl.setInvoiceLine(invLine);
                            cdnl.setPrice(price == -999.0 ? null : Double.valueOf(price));
                            processedCDNLines.add(cdnl);
                        }
                }
                    
                // When hasMoreBU reports a single processing business unit, the activity belonging
                // to the invoice's own business unit is removed below.
                boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
                //distribute the line amount over the processing business units
                if(invoiceLineActivitiesPerProcBU!=null && invoiceLineActivitiesPerProcBU.size()>=1 ) {
                    it = invoiceLineActivitiesPerProcBU.iterator();
                    InvoiceLineActivity ilA = null;
                    double sumAmount = 0.0;
                    while(it.hasNext()){
                        ilA = (InvoiceLineActivity)it.next();
                        //with a single process BU, the activity of the invoice BU is dropped
                        if(!hasMoreBU && invoiceHeader.getInvoiceBusinessUnit()!=null && ilA.getProcessingBusinessUnit().getID() == invoiceHeader.getInvoiceBusinessUnit().getID()){
                            it.remove();
                            continue;
                        }
                        if (price != -999.0) {
                            // Each activity's amount is price * billed quantity * (100 - discount)
                            // / 100, rounded; the sum of these is kept for the rounding
                            // correction.
                            ilA.setAmount(ABSNumberUtils.round(price*ilA.getBilledQty()*(100 - discount)/100,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                            sumAmount += ilA.getAmount();
                        } else {
                            ilA.setAmount(0.0);
                        }
                       
                        ilA.setInvoiceLine(invLine);
                    }
                    // The last activity absorbs the difference between the line amount and the sum
                    // of activity amounts, so the activities add up to the line. For a line of
                    // 10.00 with three activities of 3.33 each, the last becomes 3.34.
                    if (ilA != null) {
                        ilA.setAmount(ABSNumberUtils.round((ilA.getAmount()
                                + (invLine.getAmount()-sumAmount)),invoiceHeader.getCurrency().getInvoiceAmountDecimals())); 
                    }
                    invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);
                }
            }
        }
    }

    // Work order sales lines are built when line type 5 is defined and either the customer
    // invoices sales notes directly under the TRADE module, TRADE is absent, or TRADE runs with
    // BILLINGTAB 2.
    public void doGenerateDirectLinesEU(InvoiceHeader invoiceHeader) throws ServerArchipelException{
        boolean hasTrandeAndDirectInvSalesNote = invoiceHeader.getCustomer().isDirectInvSalesNotes() && settingsAndModules.hasModule(ABSModules.TRADE);
        boolean hasBillingTabUS = settingsAndModules.getIntSystemSetting("BILLINGTAB") == 2;
        boolean hasTradeAndUS = settingsAndModules.hasModule(ABSModules.TRADE) && hasBillingTabUS;
        if (isInvoiceLineTypeDefined(5) &&
            (hasTrandeAndDirectInvSalesNote || !settingsAndModules.hasModule(ABSModules.TRADE) || hasTradeAndUS))
            createSALESInvoiceLinesFromWO(invoiceHeader);    
    }
    
    // Creates one product invoice line per sales or credit work order line. It also prepares
    // emblem data, discount lines and garment sales history records, then creates the emblem lines
    // after the loop.
    public void createSALESInvoiceLinesFromWO(InvoiceHeader invoiceHeader) throws ServerArchipelException{
        // The customer field is set first because the stream filter below and the description
        // lookups read it.
        this.customer = invoiceHeader.getCustomer();
        if (custInvGen.isInvoiceLineTypeDefined(5)){
            custInvGen.writeDebugMessage(1, "Create SALES Lines from Sales/Credit Delivery Notes");
        }    
        ArrayList<WorkOrderLine> salesAndCreditNotesLines = (ArrayList<WorkOrderLine>)custInvGen.getInitialCollection(CustomerCollection.WORKORDERSFORSALES);
        if(!existsLinesToInvoice(salesAndCreditNotesLines)){return;}      
        // Only work orders passing the route status control check, for the customer's
        // direct-invoice flag, stay in the list; the emptiness check is repeated after filtering.
        salesAndCreditNotesLines =(ArrayList<WorkOrderLine>) salesAndCreditNotesLines.stream()
                                .filter(t -> checkConditionIfCommingFromRouteStatusControlInvoice(t.getWorkOrder(),customer.isDirectInvSalesNotes()))
                                .collect(Collectors.toList()); 
        if(!existsLinesToInvoice(salesAndCreditNotesLines)){return;}
        ArrayList<WorkOrder> salesAndCreditNotesInvoiced = new ArrayList<>();
        ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLinesInvoiced = new ArrayList<>();
        ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced = new ArrayList<>();              
        boolean checkInternalBusinessUnit = custInvGen.getSettingOrModule().getSettingInternalBusinessUnit()==1;
        boolean hasWeekStatistics = custInvGen.hasModule(ABSModules.WEEKSTATISTICS);
        int settingEmblemsOnSalesNote = custInvGen.getSettingOrModule().getSettingEmblemsOnSalesNote();
        custInvGen.writeDebugMessage(2, "PROCESS SALES AND CREDIT NOTES ");
        ArrayList<CostCenterReport> costCenterReportLines = null;
        ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines = null;
        ArrayList<InvoiceLineActivity> invoiceLineActivitiesPerProcBU = new ArrayList();
        HashMap<ProductSizePriceWole, List<CostCenterReport>> costCenterReportLinesPerProductSizePrice = new HashMap<ProductSizePriceWole, List<CostCenterReport>>();
        HashMap<ProductSizePriceWole, ArrayList<CostCenterInvoiceLine>> costCenterInvoiceLinesPerProductSizePrice = new HashMap<ProductSizePriceWole, ArrayList<CostCenterInvoiceLine>>();
        HashMap<ProductSizePriceWole, ArrayList<InvoiceLineActivity>> invoiceLineActivitiesPerProductSizePrice = new HashMap<ProductSizePriceWole, ArrayList<InvoiceLineActivity>>();
        // Collects, per emblem template line without product or size, the quantities per sales
        // price; they become various lines after the loop.
        Map<EmblemTemplateLine, List<QtyPerSalesPrice>> qtyPerUserDefinedEmblem = new HashMap<>();
        double billQty = 0;
        double amount = 0;
        long invoiceLineSubType = 0L;
        Date salesDate = null;
        int prevWorkOrderNumber = -1;
        ArrayList<Long> workOrders=null;
        CostCenterReportProcess ccrp =getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = getBean(CostCenterInvoiceLineProcess.class);
        InvoiceLineSalesOrderDiscount il = getBean(InvoiceLineSalesOrderDiscount.class);
        // Accumulates emblem amounts per work order line and emblem ID for the emblem discount
        // lines created after the loop.
        Map<WorkOrderLine, Map<Long, Double>> amountPerWOL = new HashMap<>();
        
        // The history lists are attached before the loop and then filled, so the processed
        // entities see the history records added below.
        custInvGen.getInvoiceEntities().getProcessedInvoiceEntities().setGshForSalesOrderLinesInvoiced(gshForSalesOrderLinesInvoiced);
        // Both history lists are attached before the loop, so the emblem line creators after the
        // loop can read them back from the processed entities.
        custInvGen.getInvoiceEntities().getProcessedInvoiceEntities().setGshForSalesOrderLineEmblemsInvoiced(gshForSalesOrderLineEmblemsInvoiced);
        boolean hasTradeSalesWearer = custInvGen.getSettingOrModule().hasModule(ABSModules.TRADESALESWEARER);
        Iterator<WorkOrderLine> it = salesAndCreditNotesLines.iterator();
        boolean canSetSalesWearer = false;
        while(it.hasNext()){
            //cost center lines of the current work order line
            costCenterReportLines=new ArrayList<CostCenterReport>();
            costCenterInvoiceLines=new ArrayList<CostCenterInvoiceLine>();
            
            WorkOrderLine wol =  it.next();
            if(workOrders==null) workOrders=new ArrayList<Long>();
            WorkOrder workOrder = wol.getWorkOrder();
            if (!workOrders.contains(workOrder.getID())) workOrders.add(workOrder.getID());
            
            salesDate = workOrder.getCompletionDate();
            custInvGen.getInvoiceEntities().getProductFromList(wol.getProduct());
            custInvGen.getInvoiceEntities().getSizeDefinitionFromList(wol.getSizeDefinition());
            custInvGen.getInvoiceEntities().getFinishingMethodFromList(wol.getFinishingMethod(), customer.getLanguage());
            String supplMsg="";
            // Origin 6 bills the filled quantity with subtype 17. Origin 7 bills the returned
            // quantity with subtype 18, kept positive under TRADE and negated otherwise.
            if (workOrder.getOrigin()==6) {
                invoiceLineSubType = 17L;
                supplMsg=" SALES NOTE=";
                billQty = wol.getQuantityFilled();
            } else if (workOrder.getOrigin() == 7) {
                invoiceLineSubType = 18L;
                supplMsg=" CREDIT NOTE=";
                if (custInvGen.getSettingOrModule().hasModule(ABSModules.TRADE))
                    billQty = wol.getQuantityReturned();
                else                
                    billQty = -wol.getQuantityReturned();
            }               
            if (prevWorkOrderNumber!=workOrder.getWorkOrderNumber()) custInvGen.writeDebugMessage(3, "PROCESS "+supplMsg+ workOrder.getWorkOrderNumber() + ", Sales Date=" + salesDate);
            // The PLPC lookup may return null; the code below then uses price factor 1 and no
            // custom code or description.
            ProductListPerCustomer plpc = getPLPCfromWorkOrder(invoiceHeader, wol);
            prevWorkOrderNumber=(int)workOrder.getWorkOrderNumber();
            double netSalesPrice =-999;
            if (workOrder.getOrigin()== 6 || workOrder.getOrigin() == 7) {
                // The net price applies the line discount and is rounded to the currency decimals;
                // 20.00 with 15 % discount gives 17.00.
                netSalesPrice =  ABSNumberUtils.round(wol.getSalesPrice()*((100-wol.getDiscount())/100), invoiceHeader.getCurrency().getDecimals());
            }
            custInvGen.writeDebugMessage(4, "Product="+wol.getProduct().getCode()+", SizeDef="+ wol.getSizeDefinition().getCode()+", FinMeth="+wol.getFinishingMethod().getCode()+", BilledQty="+ billQty+", SalesPrice="+ (workOrder.getOrigin()== 6 || workOrder.getOrigin() == 7?netSalesPrice:wol.getSalesPrice()));
            
            // Under the AUJ custom module, a line outside a billing or delivery day only writes a
            // debug message and creates no invoice line.
            if(settingsAndModules.isModuleAUJCustom() 
                && !invoiceLineUtilityBean.isBillingOrDeliveryDay(settingsAndModules,wol,invoiceHeader) )  {
                custInvGen.writeDebugMessage(1,"\t\tCustomer "+String.valueOf(invoiceHeader.getCustomer())+" is not billed on day. No SALES lines will be created!");
            } else {    
                // The amount is quantity times the net price for origins 6 and 7, divided by the
                // finishing method's price factor when it exceeds 1, then rounded. For 4 pieces at
                // 17.00 with factor 2, the amount is 34.00.
                amount = workOrder.getOrigin()== 6 || workOrder.getOrigin() == 7 ?
                                                   billQty*netSalesPrice:
                                                   billQty*wol.getSalesPrice();
                if (wol.getFinishingMethod().getPriceFactor()>1) amount/=wol.getFinishingMethod().getPriceFactor();
                amount = ABSNumberUtils.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals());
                CostCenter costCenterPerDip = workOrder.getDistributionPoint().getCostCenter();
                // A fresh report and invoice list per work order line keeps each line's cost
                // center data separate; the cost center comes from the work order's distribution
                // point.
                ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, costCenterPerDip, ABSDateUtils.getYearNumberOfWeek(salesDate), 
                                                    ABSDateUtils.getWeekNumber(salesDate), billQty, amount);
                ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenterPerDip, billQty, amount, false);
                if (checkInternalBusinessUnit || hasWeekStatistics) {
                        ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, 
                                                    workOrder.getBusinessUnit(),
                                                    null,
                                                    ABSDateUtils.getYearNumberOfWeek(salesDate), 
                                                    ABSDateUtils.getWeekNumber(salesDate), 
                                                    billQty,
                                                    amount);
                }
                // The billed quantity is recomputed from the report lines, using the PLPC's price
                // factor when a PLPC was found and 1 otherwise.
                billQty = ccrp.processCostCenterReport(costCenterReportLines,workOrder.getOrigin()==6||workOrder.getOrigin()==7?netSalesPrice:wol.getSalesPrice(),0.0,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
                plpc !=null? plpc.getFinishingMethod().getPriceFactor():1);
                
                double notRoundedAmount = 0.0;
                if ((workOrder.getOrigin()== 6 || workOrder.getOrigin() == 7?netSalesPrice:wol.getSalesPrice())!= -999.0) {
                    notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines,workOrder.getOrigin()==6||workOrder.getOrigin()==7?netSalesPrice:wol.getSalesPrice(),0.0,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc !=null? plpc.getFinishingMethod().getPriceFactor():1,1);
                }
                //create invoice line per WO/WOL
                InvoiceLine invLine = createProductInvoiceLine(invoiceHeader,wol.getProduct(),wol.getSizeDefinition(),
                                                            wol.getFinishingMethod(),plpc !=null? plpc.getCustomCode():null,
                                                            plpc !=null? plpc.getCustomDescription():null,0,0,
                                                            workOrder.getOrigin()==6||workOrder.getOrigin()==7?netSalesPrice:wol.getSalesPrice(),0.0,
                                                            billQty,(int)billQty,0L,notRoundedAmount,workOrder.getBusinessUnit().getID(),0,"",plpc,0,
                                                            0.0);
                // After creation the line amount is set to the amount computed above for this work
                // order line.
                invLine.setAmount(ABSNumberUtils.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                // Wearer names are set only when the TRADESALESWEARER module is active and the
                // work order is flagged for sales wearers; the same flag is used for the history
                // records and emblem IDs.
                canSetSalesWearer = hasTradeSalesWearer && workOrder.isSalesWearers();
                setWearerName(canSetSalesWearer, wol, (InvoiceLineProduct) invLine);
                boolean hasMoreBU=hasMoreBU(invoiceLineActivitiesPerProcBU);
                // Activities are attached to the line only when hasMoreBU reports more than one
                // business unit.
                if(hasMoreBU) ilap.createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,invLine);
                invLine.setInvoiceLineSubType(invoiceLineSubType);  
                if(!salesAndCreditNotesInvoiced.contains(workOrder)) {salesAndCreditNotesInvoiced.add(workOrder);}   
                
                // Each garment sales history ID becomes a record carrying the cost center when the
                // distribution point has one, and the invoice line and wearer when wearers can be
                // set; a record already in the list is not added twice.
                ArrayList<Long> arGarmentSalesHistory = wol.getGarmentSalesHistoryIDs();
                Iterator<Long> iterator = arGarmentSalesHistory.iterator();
                while (iterator.hasNext()) {
                    long gshID = iterator.next();
                    DTOGarmentSalesHistory dto = new DTOGarmentSalesHistory(gshID);
                    if (canSetSalesWearer) {
                        setAdditionlInfoForGSH(wol, invLine, dto);
                    }
                    if (workOrder.getDistributionPoint() != null && workOrder.getDistributionPoint().getCostCenter() != null) {
                        dto.setCostCenterID(workOrder.getDistributionPoint().getCostCenter().getID());
                    }
                    if(!gshForSalesOrderLinesInvoiced.contains(dto)) {gshForSalesOrderLinesInvoiced.add(dto);}
                }
                
                // A new list is started after use, so the next work order line collects its own
                // activities.
                invoiceLineActivitiesPerProcBU=new ArrayList<>();
                // Emblems are invoiced only with the emblems-on-sales-note setting at 1; history
                // records are prepared first, then quantities and amounts are collected for the
                // lines created after the loop.
                if (settingEmblemsOnSalesNote == 1 && ABSCollectionsUtils.isNotEmpty(wol.getAllEmblems())) {
                    wol.getAllEmblems().stream().forEach(t -> prepareGshForSalesOrderLineEmblemsInvoiced(gshForSalesOrderLineEmblemsInvoiced, t,
                        hasTradeSalesWearer && workOrder.isSalesWearers(),wol));
                    fillDataForInvoicingWorkOrderLineEmblem(invoiceHeader, costCenterReportLinesPerProductSizePrice, costCenterInvoiceLinesPerProductSizePrice, 
                        invoiceLineActivitiesPerProductSizePrice, wol, costCenterPerDip, qtyPerUserDefinedEmblem, amountPerWOL, canSetSalesWearer);
                }
                double discPercentage=workOrder.getDiscountPercentage();
                // The work order discount is a percentage of the line amount, rounded to currency
                // decimals; 10 % of 34.00 gives 3.40.
                double calculatedDiscount = ABSNumberUtils.round(((discPercentage*invLine.getAmount())/100),invoiceHeader.getCurrency().getDecimals());
                // Discount lines are generated here without TRADE, or with TRADE and BILLINGTAB 2,
                // and only for a positive discount percentage.
                boolean conditionRegardingTRADEmodule = !settingsAndModules.hasModule(ABSModules.TRADE) 
                || (settingsAndModules.hasModule(ABSModules.TRADE) && settingsAndModules.getIntSystemSetting("BILLINGTAB") == 2);
                if(workOrder.getDiscountPercentage()>0 && conditionRegardingTRADEmodule)
                                il.generateDiscountLines(invoiceHeader,costCenterReportLines,costCenterInvoiceLines,wol,calculatedDiscount,invLine); 
            }
        }
        // The invoiced work orders, each listed once, are added to the processed entities after
        // all lines are handled.
        custInvGen.getInvoiceEntities().getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced().addAll(salesAndCreditNotesInvoiced);
        // Emblem product lines are created only when both keyed maps were filled; with BILLINGTAB
        // 2, discount lines are then generated from the emblem amounts per work order line, and
        // the maps are cleared afterwards.
        if (settingEmblemsOnSalesNote == 1 && !costCenterReportLinesPerProductSizePrice.isEmpty() && !costCenterInvoiceLinesPerProductSizePrice.isEmpty()) {
            createSALESInvoiceLineForWOLE(invoiceHeader, costCenterReportLinesPerProductSizePrice, costCenterInvoiceLinesPerProductSizePrice, 
                                          invoiceLineSubType,invoiceLineActivitiesPerProductSizePrice,canSetSalesWearer);
            if(settingsAndModules.getIntSystemSetting("BILLINGTAB")==2){
                for (Map.Entry<WorkOrderLine, Map<Long, Double>> amountPerWOLine : amountPerWOL.entrySet()) {
                    il.generateDiscountLinesEmblem(invoiceHeader, costCenterReportLines, costCenterInvoiceLines, amountPerWOLine.getKey(), amountPerWOLine.getValue());
                }
            }
            costCenterReportLinesPerProductSizePrice.clear();
            costCenterInvoiceLinesPerProductSizePrice.clear();
        }
        // User-defined emblem lines additionally need an active settlement.
        if (settingEmblemsOnSalesNote == 1 && settingsAndModules.isSettlementActive() && !qtyPerUserDefinedEmblem.isEmpty()) {
            createSALESInvoiceForWOLEUserDefined(invoiceHeader, invoiceLineSubType, qtyPerUserDefinedEmblem,canSetSalesWearer);
            qtyPerUserDefinedEmblem.clear();

        }
    }
    
     // Gives the invoice line new employment and wearer objects with ID -1 that carry only the
     // sales wearer's name, and only when wearers may be set and the work order line has one.
     private static void setWearerName(boolean canSetSalesWearer, WorkOrderLine wol, InvoiceLineProduct invLine) {
        if(canSetSalesWearer && wol.getSalesWearer() !=null){
            WearerEmployment we = new WearerEmployment(-1);
            Wearer wearer = new Wearer(-1);
            wearer.setFullName(wol.getSalesWearer().getName());
            we.setWearer(wearer);
            invLine.setWearerEmployment(we);
        }
    }
    
    // Links a history record to the invoice line and, when the work order line has a sales wearer,
    // stores that wearer's ID.
    private static void setAdditionlInfoForGSH(WorkOrderLine wol, InvoiceLine invLine, DTOGarmentSalesHistory dtoGsh) {
        dtoGsh.setInvLine(invLine);
        
        if (wol.getSalesWearer() != null) {
            dtoGsh.setSalesWearerId(wol.getSalesWearer().getID());
        }
    }

    // Logs and returns false for a null or empty list, letting the caller return without creating
    // lines.
    private boolean existsLinesToInvoice(ArrayList<WorkOrderLine> salesAndCreditNotesLines) {
        if(salesAndCreditNotesLines==null || salesAndCreditNotesLines.isEmpty()) {
                custInvGen.writeDebugMessage(2, "No sales line from Sales/Credit Notes found to be created ");
                return false;
        }
        return true;
    }
    
    // Creates one various invoice line per emblem template line and price entry, with amount =
    // quantity * price; 3 emblems at 2.50 give 7.50. The description joins the line description
    // for the emblem type with " |" and both template descriptions, a null description counting as
    // "".
    private void createSALESInvoiceForWOLEUserDefined(InvoiceHeader invoiceHeader, 
                                                      long invoiceLineSubType, Map<EmblemTemplateLine,
                                                      List<QtyPerSalesPrice>> qtyPerUserDefinedEmblem,boolean canSetSalesWearer) throws ServerArchipelException {
        ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced = custInvGen.getInvoiceEntities().getProcessedInvoiceEntities().getGshForSalesOrderLineEmblemsInvoiced(); 
        for (Map.Entry<EmblemTemplateLine, List<QtyPerSalesPrice>> qtyPerEmblemTemplateLine : qtyPerUserDefinedEmblem.entrySet()) {
            custInvGen.writeDebugMessage(3, "create SALES Invoice Line For WOL Emblem User defined " + "type : " + qtyPerEmblemTemplateLine.getKey().getEmblemType()
                                            + " , description : " +getLineDescription(qtyPerEmblemTemplateLine.getKey().getEmblemType()));
            List<QtyPerSalesPrice> qtyPerSalesPriceList = qtyPerEmblemTemplateLine.getValue();
            if (qtyPerSalesPriceList != null) {
                for (QtyPerSalesPrice qtyPerSalesPrice : qtyPerSalesPriceList) {
                    double salesPrice = qtyPerSalesPrice.getPrice();
                    int billQuantity = qtyPerSalesPrice.getQty();
                    double amount = billQuantity * salesPrice;
                    custInvGen.writeDebugMessage(4, "amount=" + amount + ", BilledQty=" + billQuantity + ", SalesPrice=" + salesPrice);
                    String description = qtyPerEmblemTemplateLine.getKey().getDescription() != null ? qtyPerEmblemTemplateLine.getKey().getDescription() : "";
                    String description2 = qtyPerEmblemTemplateLine.getKey().getDescription2() != null ? qtyPerEmblemTemplateLine.getKey().getDescription2() : "";

                    InvoiceLine invLine = createVariousInvoiceLine(invoiceHeader, "" + getLineDescription(qtyPerEmblemTemplateLine.getKey().getEmblemType()),
                        getLineDescription(qtyPerEmblemTemplateLine.getKey().getEmblemType()) + " |" + description + description2,
                        billQuantity, 0.0, 0.0, amount, salesPrice, session.getCurrentBusinessUnit().getID(), 
                        null, 0.0, 0.0, 0, 0.0);
                    invLine.setAmount(ABSNumberUtils.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

                    invLine.setInvoiceLineSubType(invoiceLineSubType);
                    // Records whose emblem ID matches this entry's ID are linked to the new line
                    // when wearers may be set.
                    updateInvLineByWoleId(canSetSalesWearer, gshForSalesOrderLineEmblemsInvoiced, invLine,qtyPerSalesPrice.getWoleId());
                    //assign taxgroup per invoiceline type for wearer's emblems
                    InvoiceLineTaxes invLineTax = getBean(InvoiceLineTaxes.class);
                    TaxGroup taxGroup = null;
                    HashMap<Integer,TaxGroup> taxGroups = invLineTax.getTaxGroupPerInvoiceLineType(custInvGen,null,
                            invoiceHeader.getCustomer().getID(),invoiceHeader.getCustomer().getCountry().getID(),false); 
                    HashMap<String,TaxGroup> taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(invoiceHeader.getCustomer().getCountry().getID()); 
                    // The tax group for subtype key "12*10" is tried first; without it the tax
                    // group for invoice line type 12 is used.
                    if(taxGroupPerInvoiceLineSubtype!=null && !taxGroupPerInvoiceLineSubtype.isEmpty()){
                        String key = "12*10";
                        taxGroup = taxGroupPerInvoiceLineSubtype.get(key);
                    }
                    //fall back to the tax group per invoice line type
                    if (taxGroup == null){
                        taxGroup = taxGroups.get(12);
                    }
                    invLine.setTaxGroup(taxGroup);
                }
            }
        }
    }
    
    // Refreshes product, size and finishing method descriptions in the customer's language, then
    // looks up the PLPC valid at the invoice end date. Any exception is printed and null is
    // returned.
    private ProductListPerCustomer getPLPCfromWorkOrder(InvoiceHeader invoiceHeader, WorkOrderLine wol) {
        ProductListPerCustomer plpc=null;
        try {
            custInvGen.getInvoiceEntities().updateStrDescription(wol.getProduct(), invoiceHeader.getCustomer().getLanguage());
            custInvGen.getInvoiceEntities().updateStrDescription(wol.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
            custInvGen.getInvoiceEntities().updateStrDescription(wol.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());
            custInvGen.getInvoiceEntities().fillPGDescription(invoiceHeader.getCustomer(), wol.getProduct().getProductGroup());
            plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getEndDate(),invoiceHeader.getCustomer().getID(),
                                                                            wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plpc;
    }

    // Spreads each emblem of a work order line into the keyed cost center maps or the user-defined
    // quantity map, and adds its amount to the per-line emblem totals.
    private void fillDataForInvoicingWorkOrderLineEmblem(InvoiceHeader invoiceHeader,
                    HashMap<ProductSizePriceWole, List<CostCenterReport>> costCenterReportLinesPerProductSizePrice,
                    HashMap<ProductSizePriceWole, ArrayList<CostCenterInvoiceLine>> costCenterInvoiceLinesPerProductSizePrice,
                    HashMap<ProductSizePriceWole, ArrayList<InvoiceLineActivity>> invoiceLineActivitiesPerProductSizePrice, WorkOrderLine wol,
                    CostCenter costCenterPerDip,
                    Map<EmblemTemplateLine, List<QtyPerSalesPrice>> qtyPerUserDefinedEmblem,
                    Map<WorkOrderLine, Map<Long, Double>> amountPerWO,
                    boolean canSetSalesWearer) {
        boolean checkInternalBusinessUnit = settingsAndModules.isCheckInvoicedBU();
        boolean hasWeekStatistics = settingsAndModules.hasModule(ABSModules.WEEKSTATISTICS);
        Date salesDate = wol.getWorkOrder().getCompletionDate();
        for (Object woleObj : wol.getAllEmblems()) {
            WorkOrderLineEmblem wole = (WorkOrderLineEmblem) woleObj;
            // The emblem ID becomes part of the key only when wearers may be set; with -1, emblems
            // of the same product, size and price share one key and thus one line.
            long woleId = canSetSalesWearer ? wole.getID() : -1;
            // The emblem's net price applies the work order line's discount; the amount is issued
            // quantity times that price.
            double netSalesPriceEmblem = ABSNumberUtils.round(wole.getSalesPrice() * ((100 - wol.getDiscount()) / 100),
                invoiceHeader.getCurrency().getDecimals());
            double amount = (wole.getQtyIssued() * netSalesPriceEmblem);
            long embTemplateLineProdId = (wole.getEmblemTemplateLine() != null
                                          && wole.getEmblemTemplateLine().getProduct() != null)
                                          ? wole.getEmblemTemplateLine().getProduct().getID() : -1;
            // Product and size come from the emblem, or from its template line when the emblem has
            // none; -1 means neither exists.
            long productId = (wole.getProduct() != null) ? wole.getProduct().getID() : embTemplateLineProdId;
            long embTemplateLineSizeDefId = (wole.getEmblemTemplateLine() != null
                                             && wole.getEmblemTemplateLine().getSizeDefinition() != null)
                                             ? wole.getEmblemTemplateLine().getSizeDefinition().getID() : -1;
            long sizeDefinitionId = (wole.getSizeDefinition() != null) ? wole.getSizeDefinition().getID()
                            : embTemplateLineSizeDefId;
            // With both product and size known, the emblem goes into the maps keyed by product,
            // size, price and emblem ID; the cost center reaches the activities only for split
            // invoice mode 2.
            if (productId > 0 && sizeDefinitionId > 0) {
                ccrp.insertOrUpdateCostCenterReportHT(costCenterReportLinesPerProductSizePrice,
                    costCenterPerDip,
                    ABSDateUtils.getYearNumberOfWeek(salesDate),
                    ABSDateUtils.getWeekNumber(salesDate),
                    wole.getQtyIssued(), amount, netSalesPriceEmblem, productId, sizeDefinitionId, woleId);
                ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerProductSizePrice, costCenterPerDip, wole.getQtyIssued(),
                    netSalesPriceEmblem,
                    wole.getQtyIssued(), productId, sizeDefinitionId, woleId);                                    
                if (checkInternalBusinessUnit || hasWeekStatistics) {
                    ilap.insertOrUpdateInvoiceLineActivitiesPeProductSizePrice(
                        invoiceLineActivitiesPerProductSizePrice,
                        wol.getWorkOrder().getBusinessUnit(),
                        invoiceHeader.getCustomer().getSplitInvoices() == 2 ? costCenterPerDip : null,
                        ABSDateUtils.getYearNumberOfWeek(salesDate),
                        ABSDateUtils.getWeekNumber(salesDate), 
                        wole.getQtyIssued(), 
                        amount,     
                        netSalesPriceEmblem,
                        productId,
                        sizeDefinitionId,
                        woleId);                
                }
            } else if (wole.getEmblemTemplateLine() != null) {
                // An emblem whose template line has no product or size is counted in the
                // user-defined map instead.
                amount = fillDataForInvoicingWoleFromTemplateWithoutProd(
                    qtyPerUserDefinedEmblem, wole, woleId, netSalesPriceEmblem);
                }
            // The amount is added for every emblem, including one with neither product, size nor
            // template line.
            updateAmountPerWOMap(amountPerWO, wol, wole, amount);
        }
    }

    // Adds the amount to the running total of this emblem ID under its work order line, creating
    // the inner map on first use; amounts 5.00 then 3.00 for the same emblem give 8.00.
    private static void updateAmountPerWOMap(Map<WorkOrderLine, Map<Long, Double>> amountPerWO, WorkOrderLine wol,
                                             WorkOrderLineEmblem wole, double amount) {
        Map<Long, Double> mapEmblemAmountForWOL = new HashMap<>();
        if (amountPerWO.get(wol) != null) {
            mapEmblemAmountForWOL = amountPerWO.get(wol);
        }
        double amountFromCollection = 0;
        if (mapEmblemAmountForWOL.get(wole.getID()) != null) {
            amountFromCollection = mapEmblemAmountForWOL.get(wole.getID());
        }
        mapEmblemAmountForWOL.put(wole.getID(), amount + amountFromCollection);
        amountPerWO.put(wol, mapEmblemAmountForWOL);
    }

    // When the template line's list already holds an entry with the same price and emblem ID, the
    // issued quantity is added to the first entry with that price; otherwise a new entry with
    // price, quantity and emblem ID is appended and the list stored for the template line. Returns
    // issued quantity times net price.
    private static double fillDataForInvoicingWoleFromTemplateWithoutProd(
        Map<EmblemTemplateLine, List<QtyPerSalesPrice>> qtyPerUserDefinedEmblem, WorkOrderLineEmblem wole,
        final long woleId, double netSalesPriceEmblem) {
        List<QtyPerSalesPrice> qtyPerSalesPriceList = new ArrayList<>();
        if (!qtyPerUserDefinedEmblem.isEmpty()) {
            qtyPerSalesPriceList = (qtyPerUserDefinedEmblem.get(wole.getEmblemTemplateLine()) != null) ?
                qtyPerUserDefinedEmblem.get(wole.getEmblemTemplateLine()) : qtyPerSalesPriceList;
        }
        double currentPrice = netSalesPriceEmblem;
        if (!qtyPerSalesPriceList.isEmpty() &&
            (qtyPerSalesPriceList.isEmpty() ||
             !qtyPerSalesPriceList.stream().noneMatch(t -> t.getPrice() == currentPrice && t.getWoleId() == woleId))) {
            Optional<QtyPerSalesPrice> optionalQtyPerSalesPrice =
                qtyPerSalesPriceList.stream().filter(t -> t.getPrice() == currentPrice).findFirst();

            if (optionalQtyPerSalesPrice.isPresent()) {
                int qty = optionalQtyPerSalesPrice.get().getQty();
                optionalQtyPerSalesPrice.get().setQty(qty + wole.getQtyIssued());
            }
        } else {
            QtyPerSalesPrice qtyPerSalesPrice = new QtyPerSalesPrice();
            qtyPerSalesPrice.setPrice(currentPrice);
            qtyPerSalesPrice.setQty(wole.getQtyIssued());
            qtyPerSalesPrice.setWoleId(woleId);
            qtyPerSalesPriceList.add(qtyPerSalesPrice);
            qtyPerUserDefinedEmblem.put(wole.getEmblemTemplateLine(), qtyPerSalesPriceList);
        }
        double amount = (wole.getQtyIssued() * netSalesPriceEmblem);
        return amount;
    }

    // History records for emblems are prepared only when the global parameter marks a sales order
    // run; the emblem ID stored here is what updateInvLineByWoleId later matches to link the
    // record to its invoice line.
    private void prepareGshForSalesOrderLineEmblemsInvoiced(
                    ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced, WorkOrderLineEmblem wole,
                    boolean canSetSalesWearer,WorkOrderLine wol) {
        if(this.custInvGen.getGlobalParam().isForSalesOrder()) {
            ArrayList<Long> arGarmentSalesHistory = wole.getGarmentSalesHistoryIDs();
            Iterator<Long> iterator = arGarmentSalesHistory.iterator();
            while (iterator.hasNext()) {
                long gshID = iterator.next();
                DTOGarmentSalesHistory dto = new DTOGarmentSalesHistory(gshID);
                if (canSetSalesWearer && wol.getSalesWearer() != null) {
                    dto.setSalesWearerId(wol.getSalesWearer().getID());
                    dto.setWorkOrderLineEmblemId(wole.getID());
                }
                if (!gshForSalesOrderLineEmblemsInvoiced.contains(dto)) {gshForSalesOrderLineEmblemsInvoiced.add(dto);}
            }
        }
    }

    // Creates product lines for emblems from the keyed maps. Product and size are rebuilt from
    // their IDs and completed through the invoice entities, and lines carry no finishing method or
    // PLPC and the session's business unit.
    protected void createSALESInvoiceLineForWOLE(InvoiceHeader invoiceHeader,HashMap<ProductSizePriceWole,List<CostCenterReport>> costCenterReportLinesPerProductSizePrice,
            HashMap<ProductSizePriceWole,ArrayList<CostCenterInvoiceLine>> costCenterInvoiceLinesPerProductSizePrice,long invoiceLineSubType,HashMap<ProductSizePriceWole,ArrayList<InvoiceLineActivity>> invoiceLineActivitiesPerProductSizePrice,
            boolean canSetSalesWearer)
    throws ServerArchipelException {
        double billQuantity;
        CostCenterReportProcess ccrp =getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = getBean(CostCenterInvoiceLineProcess.class);
        InvoiceLineActivityProcess invLineActivity=getBean(InvoiceLineActivityProcess.class);
        List<CostCenter> processedCostCenter = new ArrayList<>();
        List<DistributionPoint> distributionPoints = null;
        custInvGen.writeDebugMessage(3, "create SALES Invoice Line For WOL Emblem ");
        // For split invoice mode 2 there is one line per cost center, following the sorted
        // distribution points. Each cost center is handled only once per product/size/price
        // key.
        if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
            distributionPoints =pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(
                    invoiceHeader.getCustomer().getID(), -1, -1, -1, -1, -1, -1, -1, -1);
        }
        ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced = custInvGen.getInvoiceEntities().getProcessedInvoiceEntities().getGshForSalesOrderLineEmblemsInvoiced();
        for (Map.Entry<ProductSizePriceWole, List<CostCenterReport>> entry : costCenterReportLinesPerProductSizePrice.entrySet()) {
            ProductSizePriceWole psp = entry.getKey();
            double price = psp.getPrice();
            Product product = new Product(psp.getProductId());
            SizeDefinition size = new SizeDefinition(psp.getSizeDefinitionId());

            custInvGen.getInvoiceEntities().getProductFromList(product);
            custInvGen.getInvoiceEntities().getSizeDefinitionFromList(size);
            custInvGen.getInvoiceEntities().updateStrDescription(product, invoiceHeader.getCustomer().getLanguage());
            custInvGen.getInvoiceEntities().updateStrDescription(size, invoiceHeader.getCustomer().getLanguage());

            List<CostCenterReport> costCenterReportLines = entry.getValue();
            ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines = costCenterInvoiceLinesPerProductSizePrice.get(psp);
            ArrayList<InvoiceLineActivity> invoiceLineActivitiesPerProcBU = invoiceLineActivitiesPerProductSizePrice.get(psp);

            if (invoiceHeader.getCustomer().getSplitInvoices() == 2 && distributionPoints != null
                    && distributionPoints.size() > 1) {
                // The distribution points are sorted for each key, so cost centers are visited in
                // comparator order.
                Collections.sort(distributionPoints, new ComparatorDistributionPoint());
                long prevCostCenterId = -1;
                processedCostCenter.clear();
                for (DistributionPoint dp : distributionPoints) {
                    CostCenter costCenter = dp.getCostCenter();
                    if (!processedCostCenter.contains(costCenter)) {
                        List<CostCenterReport> costCenterReportLinesSplit = ccrp.extractCostCenterReport(costCenterReportLines, costCenter.getID());
                        List<CostCenterInvoiceLine> costCenterInvoiceLinesSplit = ccil.extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
                        List<InvoiceLineActivity> invoiceLineActivitiesPerProcBUSplit = invLineActivity.extractILABasedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());

                        if (costCenterReportLinesSplit != null && !costCenterReportLinesSplit.isEmpty()) {
                            // Only a nonzero billed quantity from the report lines of this cost
                            // center produces a line, whose amount is the total of those report
                            // lines.
                            billQuantity = ccrp.processCostCenterReport(costCenterReportLinesSplit, 0.0, 0.0,0,false,0,1);
                            // create invoice line per Split invoice
                            if (billQuantity != 0 && prevCostCenterId != costCenter.getID()) {
                                double amount = ccrp.getTotalAmountCostCenterReport(costCenterReportLinesSplit);
                                InvoiceLine invLine = createProductInvoiceLine(invoiceHeader, product, size, null, null,null,
                                        0, 0,
                                        price, 0.0, billQuantity, (int) billQuantity,
                                        0L, amount, session.getCurrentBusinessUnit().getID(), 0, "", null,
                                        0, 0.0);
                                invLine.setAmount(ABSNumberUtils.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                                invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
                                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
                                boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBUSplit);
                                if (hasMoreBU) invLineActivity.createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplit, invLine);
                                invLine.setInvoiceLineSubType(invoiceLineSubType);
                                updateInvLineByWoleId(canSetSalesWearer, gshForSalesOrderLineEmblemsInvoiced, invLine, psp.getWoleId());
                            }

                        }
                        // The cost center is marked after its first visit, so other distribution
                        // points sharing it add no second line.
                        processedCostCenter.add(costCenter);
                    }
                    prevCostCenterId = costCenter.getID();
                }
            } else {
                        // Without split mode 2 (or with at most one distribution point), one line
                        // per key uses the total quantity and amount of all report lines.
                        billQuantity = ccrp.getTotalQuantityCostCenterReport(costCenterReportLines);
                if (billQuantity != 0) {
                    double amount = ccrp.getTotalAmountCostCenterReport(costCenterReportLines);
                    custInvGen.writeDebugMessage(4, "Product=" + product.getCode() + ", SizeDef=" + size.getCode() +
                            ", BilledQty=" + billQuantity + ", SalesPrice=" + price);

                    InvoiceLine invLine = createProductInvoiceLine(invoiceHeader, product, size, null, null,null,
                            0, 0,
                            price, 0.0, billQuantity, (int) billQuantity,
                            0L, amount, session.getCurrentBusinessUnit().getID(), 0, "", null,
                            0, 0.0);
                    invLine.setAmount(ABSNumberUtils.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    invLine.setAllCostCenterReportLines(costCenterReportLines);
                    invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                    boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
                    if (hasMoreBU) invLineActivity.createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
                    invLine.setInvoiceLineSubType(invoiceLineSubType);
                    updateInvLineByWoleId(canSetSalesWearer, gshForSalesOrderLineEmblemsInvoiced, invLine, psp.getWoleId());
                }
            }
        }
    }

    // Links to the invoice line every history record whose emblem ID equals the given ID, and only
    // when wearers may be set.
    private static void updateInvLineByWoleId(boolean canSetSalesWearer, List<DTOGarmentSalesHistory> gshForSalesOrderList,
                                              InvoiceLine invLine, long currentWoleId) {
        if(canSetSalesWearer)
            gshForSalesOrderList.stream().filter(dto -> dto.getWorkOrderLineEmblemId()==currentWoleId).forEach(dto -> dto.setInvLine(invLine));
    }

    // Creates one sales line per price and budget key collected by wash processing from sold
    // quantities, using the given PLPC's product, size, finishing method and price factor.
    public void doGenerateSoldLines(ProductListPerCustomer plpc,InvoiceHeader invoiceHeader,InvoiceEntitiesWash iew)
    throws ServerArchipelException {
        if (iew.getCostCenterReportLinesSoldPerPrice().size()>0) {
            custInvGen.writeDebugMessage(3,"create Sales Line based on PNL.QtySold");
            Iterator ity = iew.getCostCenterReportLinesSoldPerPrice().keySet().iterator();
            while (ity.hasNext()) {
                KeyStructure key = (KeyStructure)ity.next();
                ArrayList costCenterReportLinesSold = (ArrayList)iew.getCostCenterReportLinesSoldPerPrice().get(key);
                ArrayList costCenterInvoiceLinesSold = (ArrayList)iew.getCostCenterInvoiceLinesSoldPerPrice().get(key);
                ArrayList invoicelineActivitiesPerProcBU_Sold = iew.getInvoicelineActivitiesPerProcBU_SoldPerPrice()!=null?
                                                            (ArrayList)iew.getInvoicelineActivitiesPerProcBU_SoldPerPrice().get(key):null;
                double price = key.getPrice();
                // The report processor yields the quantity; activities are processed with the
                // plain invoice decimals, while report and invoice lines use two more.
                double quantity = ccrp.processCostCenterReport(costCenterReportLinesSold,price,0.0,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor());
                ilap.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_Sold,price,0.0,
                                                         invoiceHeader.getCurrency().getInvoiceAmountDecimals(),
                                                         plpc.getFinishingMethod().getPriceFactor(),1);
                // A zero quantity creates no line, even though the activities were already
                // processed.
                if (quantity !=0 ){ 
                    double notRoundedAmount = 0.0;
                    if (price != -999.0)
                            notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLinesSold,price,0.0,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(),1);
                    InvoiceLine invLineSold = createProductInvoiceLine(invoiceHeader,plpc.getProduct(),plpc.getSizeDefinition(),
                                               plpc.getFinishingMethod(),plpc.getCustomCode(),
                                               plpc.getCustomDescription(),plpc.getBillingMethod(),plpc.getSoilCountMethod(),price,0.0,quantity,
                                                (int)quantity,0L,notRoundedAmount,
                                                iew.getProcessBU_ID(),0,key.getBudget(),
                                                plpc, 0,
                                                0.0);
                    // Sold lines get subtype 1 and keep the budget of their key.
                    invLineSold.setInvoiceLineSubType(1L);
                    invLineSold.setAllCostCenterReportLines(costCenterReportLinesSold);
                    invLineSold.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSold);
                    // the first process BU is set on the line and not on the activity
                    if (invoicelineActivitiesPerProcBU_Sold != null && iew.getInvoicelineActivitiesPerProcBU_SoldPerPrice()!=null && iew.getInvoicelineActivitiesPerProcBU_SoldPerPrice().size()> 0) {
                        invLineSold.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBU_Sold.get(0)).getProcessingBusinessUnit());
                        boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_Sold);
                        if(hasMoreBU) ilap.createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_Sold,invLineSold);
                    }
                } 
            }    
        }
    }

    // Under TRADE, unless the customer invoices sales notes directly with type 1, runs work order
    // sales lines, then discount lines (only without BILLINGTAB 2, where discounts come from
    // createSALESInvoiceLinesFromWO), then postage/transport and handling-charge lines. Without
    // TRADE the single-argument doGenerateDirectLines runs.
    public void doGenerateLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        if (settingsAndModules.hasModule(ABSModules.TRADE)){
            if (!invoiceHeader.getCustomer().isDirectInvSalesNotes() || (invoiceHeader.getCustomer().isDirectInvSalesNotes() 
                    && invoiceHeader.getCustomer().getDirectInvSalesNotesType() != 1))
                { 
                    doGenerateDirectLinesEU(invoiceHeader); 
                    boolean hasBillingTabUS = settingsAndModules.getIntSystemSetting("BILLINGTAB") == 2;
                    
                    if (!hasBillingTabUS) {
                        InvoiceLineSalesOrderDiscount il = Main.getBean(InvoiceLineSalesOrderDiscount.class);
                        il.doGenerateDirectLines(invoiceHeader);
                    }
                    InvoiceLineSalesOrderPostageTransportCost ilpost = Main.getBean(InvoiceLineSalesOrderPostageTransportCost.class);
                    ilpost.doGenerateDirectLines(invoiceHeader); 
                    InvoiceLineDirectSalesHandlingCharge ilhandling = Main.getBean(InvoiceLineDirectSalesHandlingCharge.class);
                    ilhandling.doGenerateDirectLines(invoiceHeader);
                }
        } else {
             doGenerateDirectLines(invoiceHeader);
        }
    }
    
    // Asks the packing note lines for the PLPC's delivered amount from the day after its previous
    // billing date up to the driving date.
    private int getSumDeliveriesSinceLastBillingDay(Date drivingDate, ProductListPerCustomer plpc) 
    throws ServerArchipelException{
        Date previousBillingDate=Main.getBean(ProductListPerCustomerAdditional.class).getPreviousPLPCBillingDate(plpc.getID(),drivingDate.toLocalDate());
        return pdPackingNoteLine.getPlpcDeliveredAmountBetween2Dates(plpc,ABSDateUtils.getDatePlusDays( previousBillingDate,1),drivingDate);
    }
}
