/*
 * Shared base for invoice line generators. It builds product, various and not-charged invoice
 * lines for an invoice header and works out rounded amounts from price, discount, price factor and
 * contract coefficient. It also looks up rent prices for the next period and derives extra
 * per-size product-list entries from delivery notes and circulation data. Cost centre, client and
 * price-audit details are recorded alongside. postConstruct must run first: it fetches
 * collaborators through Main.getBean and takes the running customer invoice generator from the
 * session cache, and many helpers then read that generator's invoice entities and settings.
 * Subclasses override the direct and periodical generation hooks; doMainGenerateDirectLines runs
 * the direct pass and then appends rebill adjustment lines for this generator's line type.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineClient;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.DTOSQMaxItemInCirculation;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoicePriceMessagingService;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.CustomerInvoiceUtillityBean;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.invgen.line.rent.InvoiceLineRentUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDInvoiceCorrectionType;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDSoilTicketLine;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.billing.PDWCPCSpecialCharge;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDCustomerInsurancePrice;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PricePerChangesPerWeekAndMaxInventoryPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDSQMatInCirculation;
import obvatia.dal.garment.PDSQSetInCirculation;
import obvatia.dal.garment.PDStandardInventory;
import obvatia.dal.garment.PDWearerEmploymentLink;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDRagReason;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SessionCache;

import jakarta.annotation.PostConstruct;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Each subclass fixes one line type and subtype through the constructor. The type selects the
 * InvoiceLineType from the run's invoice entities in the wrapper builders, picks which rebill
 * entities are consumed, and forms the tax group key.
 */
public abstract class AbstractInvoiceLineGenerator implements MethodObject  {

    /**
     * Data access helpers for the methods below and for subclasses. pdInvoiceLine serves rebill
     * lines, pdTaxGroup subtype tax groups, pdClient and pdDepartmentRoom client lines, and
     * pdCustomerActivities, pdProductGroupPerCustomer and pdProductGroup the delivery-note PLPCs.
     */
    protected PDStandardDeliveryLine pdStandardDeliveryLine; 
   	protected PDSoilTicketLine pdSoilTicketLine;
   	protected PDTaxGroup pdTaxGroup;
   	protected PDProductFinishingMethod pdProductFinishingMethod;
    protected PDInvoiceLine pdInvoiceLine;
    protected PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    protected PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    protected PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    protected PDWearerInventory pdWearerInventory;
    protected PDResidualValueScheme pdResidualValueScheme;
    protected PDDeliveryScan pdDeliveryScan;
    protected PDWearerEmploymentLink pdWearerEmploymentLink;
    protected PDCustomerActivities pdCustomerActivities;
    protected PDProductListPerCustomer pdProductListPerCustomer;
   	protected PDProductGroupPerCustomer pdProductGroupPerCustomer;
   	protected PDProductGroup pdProductGroup;
   	protected PDPackingNoteLine pdPackingNoteLine;
   	protected PDDistributionPoint pdDistributionPoint;
   	protected PDSpecialCharge pdSpecialCharge;
   	protected PDWCPCSpecialCharge pdWCPCSpecialCharge;
   	protected PDPackingNote pdPackingNote;
    protected PDCostCenter pdCostCenter;
    protected PDStandardInventory pdStandardInventory;
    protected PDInvoiceCorrectionType pdInvoiceCorrectionType;
    /**
     * Price and discount lookup behind every price search in this class; postConstruct fills it
     * from Main.getBean.
     */
    protected PricesPDHelper pdPrices;
    protected PDInvoiceFrequency pdInvoiceFrequency;
    protected GarmentService garmentService;
    protected SQProcessHelper sqProcessHelper;
    protected PDSQMatInCirculation pdSQMatInCirculation;
    protected PDSQSetInCirculation pdSQSetInCirculation;
    protected PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
   	protected PDCustomer pdCustomer;
   	protected PDInvoiceHeader pdInvoiceHeader;
    protected PDCustomerInsurancePrice pdCustomerInsurancePrice;
    protected PDInvoiceLineType pdInvoiceLineType;
    protected PDClient pdClient;
    protected PDDepartmentRoom pdDepartmentRoom;
    protected PricePerChangesPerWeekAndMaxInventoryPDHelper pricePerChangesPerWeekAndMaxInventoryPDHelper;
    protected PDRagReason pdRagReason;
    
    /**
     * Bean-managed helper that attaches special charges and loads products, sizes and finishing
     * methods; the line builders fetch it again if it is still null when they need it.
     */
    protected InvoiceLineUtilityBean invoiceLineUtilityBean;
    /**
     * Bean-managed rent helper, held apart from the instance that postConstruct creates with new
     * in invoiceLineRentUtilityBean.
     */
    protected InvoiceLineRentUtilityBean ivlRentUtilityBean;
    
    /**
     * Cost centre report and invoice upsert processes used by createCCLines and
     * createCCLinesHTBudget; postConstruct fills all three.
     */
    protected CostCenterReportProcess ccrp;
    protected CostCenterInvoiceLineProcess ccil;
    protected InvoiceLineActivityProcess ilap;
    protected CustomerInvoiceUtillityBean utilityBean;
    /**
     * The customer invoice generator for the current run, taken from the session cache in
     * postConstruct or supplied through setCustInvGen. Most helpers dereference it without a null
     * check, so it must be set before any line is built.
     */
    protected AbstractCustomerInvoiceGenerator<?> custInvGen;
    /**
     * Copied from custInvGen in postConstruct only when the generator was found;
     * setInvoiceEntities and setSettingsAndModules can supply them otherwise.
     */
    protected InvoiceEntities invoiceEntities;
	protected InvoiceSettingAndModulesReader settingsAndModules;
	
    /**
     * Fixed per subclass. invoiceLineType is the key into invoiceEntities.getInvoiceLineTypes(),
     * into the rebill map, and into both tax group maps; invoiceLineSubType is used only for the
     * subtype tax key.
     */
    protected final int invoiceLineType;
    protected final int invoiceLineSubType;
    
    protected static final String SPACE = " ";
    protected static final String TAB = "\t";
    protected static final String COMMA = ",";
    protected static final String NEWLINE = "\r\n";
    
	protected Session session;
	/**
	 * Resource bundle loaded by name once per generator instance when the field initialises.
	 */
	protected ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res");
	/**
	 * Created with new in postConstruct. createProductInvoiceLine reads its isCalculateAmount
	 * flag, and insertOrUpdateInvoiceLineAddition delegates to it.
	 */
	protected InvoiceLineRentUtilityBean invoiceLineRentUtilityBean;
	
	/**
	 * Target of the price-audit helpers, which call it only when the invoice price audit module is
	 * active.
	 */
	protected InvoicePriceMessagingService invoicePriceMessagingService;

	protected SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Stores the line type and subtype that this generator instance handles; they cannot change
	 * afterwards.
	 */
	protected AbstractInvoiceLineGenerator(int invoiceLineType, int invoiceLineSubType) {
		this.invoiceLineType = invoiceLineType;
		this.invoiceLineSubType = invoiceLineSubType;
	}
	
	/**
	 * Wires collaborators after construction. The customer invoice generator comes from the
	 * session cache, so a generator created outside a running invoice session leaves custInvGen,
	 * invoiceEntities and settingsAndModules null. sqProcessHelper is fetched only when still
	 * null, so a value set before this runs is kept.
	 */
	@PostConstruct
    public void postConstruct() {
    	ccrp = Main.getBean(CostCenterReportProcess.class);
    	ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
    	ilap = Main.getBean(InvoiceLineActivityProcess.class);
    	utilityBean=Main.getBean(CustomerInvoiceUtillityBean.class);
    	// The cast assumes the cached object under this key is an
    	// AbstractCustomerInvoiceGenerator; a null result skips the copying of entities and
    	// settings below.
    	custInvGen = (AbstractCustomerInvoiceGenerator<?>) SessionCache.getSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null);
    	if (custInvGen != null) {
    		invoiceEntities = custInvGen.getInvoiceEntities();
    		settingsAndModules = custInvGen.getSettingOrModule();
    	}
    	
    	// The session supplies the current business unit for hasMoreBU and the user name for the
    	// database log messages.
    	session = ServerSessionMgr.getCurrentSession();
    	invoiceLineRentUtilityBean = new InvoiceLineRentUtilityBean();
    	pdPrices = Main.getBean(PricesPDHelper.class);
    	invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
    	ivlRentUtilityBean = Main.getBean(InvoiceLineRentUtilityBean.class);
		if (sqProcessHelper == null) {
			sqProcessHelper = Main.getBean(SQProcessHelper.class);
		}
		pricePerChangesPerWeekAndMaxInventoryPDHelper = Main.getBean(PricePerChangesPerWeekAndMaxInventoryPDHelper.class);
		
		invoicePriceMessagingService = Main.getBean(InvoicePriceMessagingService.class);
    }
	
	/**
	 * Hook for subclasses; the base version adds no lines.
	 */
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		
	}
	
	/**
	 * Hook for subclasses; the base version adds no lines.
	 */
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		
	}
	
	/**
	 * Default ignores the subtype and runs the single-argument variant; subclasses that generate
	 * per subtype override this.
	 */
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader, int invoiceLineSubType) throws ServerArchipelException {
		doGeneratePeriodicalLines(invoiceHeader);
	}
	
	/**
	 * Direct lines are generated first so that rebill adjustment lines are numbered after them
	 * from the shared line counter.
	 */
	public void doMainGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		doGenerateDirectLines(invoiceHeader);
		doGenerateReBillAdjustmentLines(invoiceHeader);
	}

	
	/**
	 * Runs only with the UNF custom module and a rebill map present. Removing this type's entry
	 * after its lines are generated means a later call for the same type finds nothing, so the
	 * same rebill entities are not added twice.
	 */
	private void doGenerateReBillAdjustmentLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (custInvGen.getSettingOrModule().isModuleUNFCustom() && custInvGen.getParam().getReBillEntities() != null) {
			List<InvoiceLine.RebillInvoiceLineEntities> rebillInvoiceLineEntities = custInvGen.getParam().getReBillEntities().get(invoiceLineType);
			if (ABSCollectionsUtils.isNotEmpty(rebillInvoiceLineEntities)) {
				generateReBillAdjustmentLines(invoiceHeader, rebillInvoiceLineEntities);
				custInvGen.getParam().getReBillEntities().remove(Integer.valueOf(invoiceLineType));
			}
		}
	}
	
	/**
	 * Loads the stored adjustment lines for the original route, the customer and this line type,
	 * resets each one for the new invoice, and only then numbers it from invoiceEntities, because
	 * the reset sets the line number to 0. Each line is appended to the header without the
	 * zero-amount rule in fillInvoiceLine.
	 */
	protected void generateReBillAdjustmentLines(InvoiceHeader invoiceHeader, List<InvoiceLine.RebillInvoiceLineEntities> rebillInvoiceLineEntities) throws ServerArchipelException {
		
		List<InvoiceLine> rebillAdjustmentLines = pdInvoiceLine.getReBillAdjustmentLines(custInvGen.getParam().getOriginalRouteID(), custInvGen.getParam().getCustomer().getID(), invoiceLineType, rebillInvoiceLineEntities);
		for (InvoiceLine rebillAdjustmentLine : rebillAdjustmentLines) {
			layoutRebillLineForNewInvoice(rebillAdjustmentLine, invoiceHeader);
			rebillAdjustmentLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			invoiceHeader.getInvoiceLines().add(rebillAdjustmentLine);
		}
	}

	/**
	 * Turns a loaded adjustment line into a new line on this invoice. The ID becomes -1, the
	 * header is replaced, and the adjustment values are folded into the main values and then
	 * zeroed. Links to the credited line and the contract PO line are cleared, and so are the loss
	 * recharge cancel data.
	 */
	private void layoutRebillLineForNewInvoice(InvoiceLine rebillAdjustmentLine, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		rebillAdjustmentLine.setID(-1L);
		rebillAdjustmentLine.setInvoiceHeader(invoiceHeader);
		rebillAdjustmentLine.setLineNumber(0);
		// The line type is looked up again in this run's invoice entities by ID, falling back to
		// the generator's own type when the loaded line has none.
		long invoiceLineTypeID = rebillAdjustmentLine.getInvoiceLineType() != null ? rebillAdjustmentLine.getInvoiceLineType().getID() : invoiceLineType;
		rebillAdjustmentLine.setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get((int) invoiceLineTypeID));
		// Example: amount 100 with adjustment amount 30 becomes amount 70, and the adjustment is
		// then zeroed.
		rebillAdjustmentLine.setAmount(rebillAdjustmentLine.getAmount() - rebillAdjustmentLine.getAdjustmentAmount());
		rebillAdjustmentLine.setAdjustmentAmount(0.0);
		// The billed quantity becomes the negated adjustment quantity, for example an adjustment
		// billed quantity of 2 gives a billed quantity of -2.
		rebillAdjustmentLine.setBilledQty(-rebillAdjustmentLine.getAdjustmentBilledQty());
		rebillAdjustmentLine.setAdjustmentBilledQty(0.0);
		rebillAdjustmentLine.setAdjustmentPrice(0.0);
		rebillAdjustmentLine.setAdjustmentReason(null);
		// Only lines whose type ID is 15 keep their turnover group.
		if (rebillAdjustmentLine.getInvoiceLineType() != null && rebillAdjustmentLine.getInvoiceLineType().getID() != 15L) {
			rebillAdjustmentLine.setTurnoverGroup(null);
		}
		rebillAdjustmentLine.setCreditedInvoiceLine(null);
		rebillAdjustmentLine.setContractPOLine(null);
		rebillAdjustmentLine.setLossRechargeCancelUserID(0L);
		rebillAdjustmentLine.setLossRechargeCancelTimestamp(null);
		
		rebillAdjustmentLine.setSubjectToMinimum(false);

		// Product lines take their delivered quantity from the adjustment delivered quantity; the
		// adjustment field itself is left as loaded.
		if (rebillAdjustmentLine instanceof InvoiceLineProduct) {
			((InvoiceLineProduct) rebillAdjustmentLine).setDeliveredQty(((InvoiceLineProduct) rebillAdjustmentLine).getAdjustmentDeliveredQty());
		}
		// Tax totals are zeroed so that they are worked out again for the new invoice.
		if (rebillAdjustmentLine.getInvoiceLineExtraInfo() != null) {
			rebillAdjustmentLine.getInvoiceLineExtraInfo().setTotalTaxPercentage(0.0);
			rebillAdjustmentLine.getInvoiceLineExtraInfo().setTotalTax(0.0);
		}
	}
	
	/**
	 * Resolves this generator's line type from invoiceEntities and delegates; a type missing from
	 * the entities fails in the builder when it reads isIncludeInMinimumCalc.
	 */
	protected InvoiceLineProduct createProductInvoiceLineUS(InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double deliveredQty, double deliveredAmount, int inventoryQty, boolean extend, TaxGroup taxGroup, List<?> specialCharges, Map<SpecialCharge, Double> specialChargeAmounts, double replacePrice, boolean addSpecialChargesToLine, long processBUID, ProductListPerCustomer plpc, boolean hasInvoicedSwingSuit) throws ServerArchipelException {

		return createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(invoiceLineType), invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, deliveredQty, deliveredAmount, inventoryQty, extend, taxGroup, specialCharges, specialChargeAmounts, replacePrice, addSpecialChargesToLine, processBUID, plpc, hasInvoicedSwingSuit);
	}	

	/**
	 * Builds a product line and returns it without adding it to the header, so the caller must add
	 * it. The amount comes from calculateRoundAmount, special charges are attached only on
	 * request, and the debug trace at level 6 is skipped when custInvGen is null.
	 */
	protected InvoiceLineProduct createProductInvoiceLineUS(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double deliveredQty, double deliveredAmount, int inventoryQty, boolean extend, TaxGroup taxGroup, List<?> specialCharges, Map<SpecialCharge, Double> specialChargeAmounts, double replacePrice, boolean addSpecialChargesToLine, long processBUID, ProductListPerCustomer plpc, boolean hasInvoicedSwingSuit) {


		// The -999 marker price is stored as 0, so such a line gets price 0 and amount 0.
		if(price == -999.0) {
			price = 0.0;
		}
		
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(product);
		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(null);
		// Code falls back from the custom code to the product code and then to "-"; unlike
		// createProductInvoiceLine, an empty custom code is kept here.
		invoiceLine.setCode(customCode != null ? customCode : product != null ? product.getCode() : "-");	
		invoiceLine.setDescription(customDescription!=null ? customDescription : product != null ? product.getStrDescription() : "-");
		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setBilledQty(deliveredAmount);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0.0);
		invoiceLine.setAdjustmentPrice(0.0);
		invoiceLine.setAdjustmentAmount(0.0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setSoilCountMethod(soilCountMethod);
		invoiceLine.setSoilQuantity(0L);
		invoiceLine.setAbusedQuantity(0L);
		invoiceLine.setProductGroup(product != null ? product.getProductGroup() : null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);
		
		// Example: billed quantity 12, price factor 2, price 3.00 and discount 10 give 12 / 2 *
		// 3.00 * 90 / 100 = 16.20, rounded to the currency's invoice amount decimals.
		int priceFactor = calculatePriceFactor(finMethod);
		invoiceLine.setPriceFactor(priceFactor);
		double amount = calculateRoundAmount(invoiceHeader, finMethod, invoiceLine.getPrice(), invoiceLine.getDiscountPercentage(), invoiceLine.getBilledQty()); 
		invoiceLine.setAmount(amount);
		invoiceLine.setGenerated(true);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBUID));
		
		// A PLPC with ID zero or below is not linked to the line.
		if(plpc != null && plpc.getID() > 0L) {
			invoiceLine.setProductListPerCustomer(plpc);
		}

		// The swing suit flag is stored as a count of 1 or 0.
		invoiceLine.setSwingSuitBilledQty(hasInvoicedSwingSuit ? 1L : 0L);

		// The settlement flag is read through custInvGen, so this branch needs the generator to be
		// set.
		if(addSpecialChargesToLine) {
			if(invoiceLineUtilityBean == null) {
				invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
			}
			invoiceLineUtilityBean.addSpecialChargesToInvLine(invoiceLine, specialCharges, specialChargeAmounts, custInvGen.getSettingOrModule().isSettlementActive());
		}	
		
		if (custInvGen != null) {
			custInvGen.writeDebugMessage(6, "Invoice Line Product created : " + invoiceLine.getCode() + " , qty = " + invoiceLine.getBilledQty() + " , price = " + invoiceLine.getPrice() + " , amount = " + invoiceLine.getAmount());
		}
		return invoiceLine;
	}	

	/**
	 * Divides the billed quantity by the price factor before applying price and discount; a -999
	 * price gives 0. Example: quantity 5, factor 1, price 2.40 and discount 25 give 5 * 2.40 *
	 * 0.75 = 9.00.
	 */
	protected double calculateRoundAmount(InvoiceHeader invoiceHeader, FinishingMethod finMethod, double price, double discount, double billedQty) {
		double notRoundAmount = 0.0;
		if(price != -999.0) {
			notRoundAmount = billedQty / calculatePriceFactor(finMethod) * price * (100.0 - discount) / 100.0;
		}
		return (ABSNumberUtils.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
	}	

	/**
	 * A null finishing method, or a factor of 1 or less, gives 1, so the divisor in
	 * calculateRoundAmount is never zero or negative.
	 */
	private int calculatePriceFactor(FinishingMethod finMethod) {
		int priceFactor = 1;
		if(finMethod != null && finMethod.getPriceFactor() > 1) {
			priceFactor = finMethod.getPriceFactor();
		}
		return priceFactor;
	}
	/**
	 * Value key for a year and week pair, usable in hash maps. The Date constructor takes both
	 * parts from ABSDateUtils.getYearWeekNumber. hashCode is year * 100 + week, which agrees with
	 * equals; two different pairs share a hash only when a week number reaches 100.
	 */
	protected static class YearWeek {
		int year;
		int week;
		YearWeek(Date date) {
			this(ABSDateUtils.getYearWeekNumber(date)[0], ABSDateUtils.getYearWeekNumber(date)[1]);
		}
		YearWeek(int year, int week) {
			this.year = year;
			this.week = week;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof YearWeek)) {
				return false;
			}
			YearWeek yw = (YearWeek) obj;
			return year == yw.year && week == yw.week;
		}

		@Override
		public int hashCode() {
			return year * 100 + week;
		}
	}
	
	
	/**
	 * Writes a level 3 trace of the PLPC's product, size and finishing method codes; all three
	 * must be non-null or this throws.
	 */
	protected void loggingPLPCDetails(ProductListPerCustomer plpc)
	{
		this.custInvGen.writeDebugMessage(3, "Process " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode() +", Billing method " + plpc.getBillingMethod() +
				", charge wash charges for " + plpc.getDescriptionChargeWashesOnlyForCOG());
	}
    
	/**
	 * Reads the line types from custInvGen's entities rather than the invoiceEntities field; it is
	 * true when the type is present in that map.
	 */
	protected boolean isInvoiceLineTypeDefined(int type) throws ServerArchipelException {
    	return custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(type) != null;
	}
	
	/**
	 * Resolves this generator's line type from invoiceEntities and delegates.
	 */
	protected InvoiceLineProduct createProductInvoiceLineDummyPLPC(InvoiceHeader invoiceHeader, WearerEmployment wearerEmployment, String customCode, String customDescription, int billingMethod, double price, double discount, int deliveredQty, int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup, List<?> specialCharges, Map<SpecialCharge, Double> specialChargeAmounts, double replacePrice, long processBusinessUnitID, boolean addSpecialChargesToLine) throws ServerArchipelException {
		return createProductInvoiceLineDummyPLPC(invoiceEntities.getInvoiceLineTypes().get(invoiceLineType), invoiceHeader, wearerEmployment, customCode, customDescription, billingMethod, price, discount, deliveredQty, billedQty, inventoryQty, extend, taxGroup, specialCharges, specialChargeAmounts, replacePrice,processBusinessUnitID, addSpecialChargesToLine);
	}

	/**
	 * Builds a line for a wearer employment without product, size, finishing method or product
	 * group, and returns it without adding it to the header. The amount ignores any price factor:
	 * billed 3 at 4.50 with 20 discount gives 3 * 4.50 * 0.80 = 10.80, rounded to the invoice
	 * amount decimals.
	 */
	protected InvoiceLineProduct createProductInvoiceLineDummyPLPC(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, WearerEmployment wearerEmployment, String customCode, String customDescription, int billingMethod, double price, double discount, int deliveredQty, int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup, List<?> specialCharges, Map<SpecialCharge, Double> specialChargeAmounts, double replacePrice, long processBusinessUnitID, boolean addSpecialChargesToLine) {

		// The -999 marker price is stored as 0, which makes the amount 0.
		if(price == -999.0) {
			price = 0.0;
		}
		
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWearerEmployment(wearerEmployment);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setCode(customCode);	
		invoiceLine.setDescription(customDescription);
		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0.0);
		invoiceLine.setAdjustmentPrice(0.0);
		invoiceLine.setAdjustmentAmount(0.0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setSoilQuantity(0L);
		invoiceLine.setAbusedQuantity(0L);
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);
		double notRoundAmount = 0.0;
		if(invoiceLine.getPrice() != -999.0) {
			notRoundAmount = invoiceLine.getBilledQty() * invoiceLine.getPrice() * (100.0 - invoiceLine.getDiscountPercentage()) / 100.0;
		}
		invoiceLine.setAmount(ABSNumberUtils.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		invoiceLine.setGenerated(true);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBusinessUnitID));
		
		if(addSpecialChargesToLine) {
			if(invoiceLineUtilityBean == null) {
				invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
			}
			invoiceLineUtilityBean.addSpecialChargesToInvLine(invoiceLine, specialCharges, specialChargeAmounts, custInvGen.getSettingOrModule().isSettlementActive());
		}
		return invoiceLine;
	}

	protected String getInvLineDescription(Language customerLanguage, Language plantLanguage) throws ServerArchipelException {
		return getInvLineDescription(invoiceEntities.getInvoiceLineTypes().get(invoiceLineType), customerLanguage, plantLanguage);
	}
	
	/**
	 * Tries the customer's language, then the plant language, and finally the line type's factory
	 * description.
	 */
	protected String getInvLineDescription(InvoiceLineType invLineType, Language customerLanguage, Language plantLanguage) {
		DescriptionObject dObj = invLineType.getDescription(customerLanguage);
		if(dObj == null) {
			dObj = invLineType.getDescription(plantLanguage);
		}
		if(dObj != null) {
			return dObj.getDescription();
		} else {
			return invLineType.getFactoryDescription();
		}
	}
	
	/**
	 * Builds a various line and adds it to the header at once, unlike the product builders.
	 * Special charges are always attached, with the settlement flag taken from custInvGen. The
	 * amount is only rounded, not derived from price.
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(InvoiceHeader invoiceHeader, String code, String description, double amount, double percentage, boolean extend, TaxGroup taxGroup, Date transDate, TurnoverGroup turnoverGroup, double price, ArrayList<?> specialCharges, HashMap<SpecialCharge, Double> custSpecChargeAmounts, long processBUID, double minimumAmount, double maximumAmount) throws ServerArchipelException {	
		InvoiceLineType invLineType = invoiceEntities.getInvoiceLineTypes().get(invoiceLineType); 
		InvoiceLineVarious invoiceLineVarious = new InvoiceLineVarious();
		invoiceLineVarious.setInvoiceHeader(invoiceHeader);
		invoiceLineVarious.setLineNumber(0);
		invoiceLineVarious.setInvoiceLineType(invLineType);
		invoiceLineVarious.setCode(code);
		invoiceLineVarious.setDescription(description);
		invoiceLineVarious.setPrice(price);
		invoiceLineVarious.setDiscountPercentage(0.0);
		invoiceLineVarious.setExtend(extend);
		invoiceLineVarious.setAmount(ABSNumberUtils.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		invoiceLineVarious.setAdjustmentBilledQty(0.0);
		invoiceLineVarious.setAdjustmentPrice(0.0);
		invoiceLineVarious.setAdjustmentAmount(0.0);
		invoiceLineVarious.setAdjustmentReason(null);	
		invoiceLineVarious.setSubjectToMinimum(invLineType.isIncludeInMinimumCalc());
		invoiceLineVarious.setTaxGroup(taxGroup);
		invoiceLineVarious.setPercentage(percentage);
		invoiceLineVarious.setRemark(null);
		invoiceLineVarious.setTransactionDate(transDate);
		invoiceLineVarious.setTransactionType(-999);
		invoiceLineVarious.setTurnoverGroup(turnoverGroup);
		invoiceLineVarious.setGenerated(true);
		invoiceLineVarious.setProcessingBusinessUnit(new BusinessUnit(processBUID));
		invoiceLineVarious.setMinimumAmount(minimumAmount);
		invoiceLineVarious.setMaximumAmount(maximumAmount);
		// This overrides the unit set from processBUID just above, so the line ends up with the
		// header's invoice business unit.
		invoiceLineVarious.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());

		// The line joins the header before its special charges are attached; the list holds the
		// same object, so the charges added next are still carried by it.
		invoiceHeader.getInvoiceLines().add(invoiceLineVarious);

		if(invoiceLineUtilityBean == null) {
			invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
		}
		invoiceLineUtilityBean.addSpecialChargesToInvLine(invoiceLineVarious, specialCharges, custSpecChargeAmounts, custInvGen.getSettingOrModule().isSettlementActive());
		
		return invoiceLineVarious;
	}
	
	/**
	 * Null-safe comparison by ID only: two nulls are equal, one null is not, and otherwise the IDs
	 * decide without regard to the objects' classes.
	 */
	protected boolean equals(PersistentObject po1, PersistentObject po2) {
		if(po1 != null && po2 == null) {
			return false;
		} else if(po1 == null && po2 != null) {
			return false;
		} else if(po1 == null) {
			return true;
		} else if(po1.getID() != po2.getID()) {
			return false;
		} else {
			return true;
		}
	}

	protected void setSpecialSizeGroupPrice(InvoiceLineProduct invoiceLine, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, int priceType) throws ServerArchipelException {
		setSpecialSizeGroupPrice(invoiceLine, plpc, invoiceHeader, priceType, null);
	}
	
	/**
	 * Sets the special size group price flag only when the special size module is on, the customer
	 * uses product size surcharge pricing, and the settings enable this price type. The check uses
	 * the invoice date and the line's current price, so the price must be set first.
	 */
	protected void setSpecialSizeGroupPrice(InvoiceLineProduct invoiceLine, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, int priceType, List<PriceListPerCustomer> priceLists) throws ServerArchipelException {
		
		if(useSpecialCharge(invoiceHeader.getCustomer(), priceType)) {
			invoiceLine.setSpecialSizeGroupPrice(pdPrices.isSpecialPrice(plpc, invoiceHeader.getInvoiceDate(), invoiceLine.getPrice(), priceType, priceLists));
		}
	}
	
	/**
	 * All three conditions must hold; the customer flag is read from the header's customer.
	 */
	private boolean useSpecialCharge(Customer customer, int priceType) {
		return custInvGen.getSettingOrModule().isModuleChargeSpecialSize() && customer.isUseProdSizeSurchargePricing() && getSSChargeSpecialSizeForPriceType(priceType);
	}

	/**
	 * Price type 2 asks isForRentPrice, 3 asks isForReplacementPrice and 4 asks isForSalesPrice on
	 * the configured options; any other type gives false.
	 */
	private boolean getSSChargeSpecialSizeForPriceType(int priceType) {
		switch(priceType) {
		case 2:
			return PriceTypeBySSChargeSpecialSize.isForRentPrice(settingsAndModules.getSizeSpecialChargeOptions());
		case 3:
			return PriceTypeBySSChargeSpecialSize.isForReplacementPrice(settingsAndModules.getSizeSpecialChargeOptions());
		case 4:
			return PriceTypeBySSChargeSpecialSize.isForSalesPrice(settingsAndModules.getSizeSpecialChargeOptions());
		default: return false;
		}
	}
	
	/**
	 * Resolves this generator's line type from invoiceEntities and delegates.
	 */
	protected InvoiceLineProduct createProductInvoiceLine(InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, long inventoryQty, double notRoundAmount, long processBUID, int soilQty, String budgetCode, ProductListPerCustomer plpc, int repairNumberOfMinutes, double repairPricePerMinute) throws ServerArchipelException {
		return createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(invoiceLineType), invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBUID, soilQty, budgetCode, plpc, repairNumberOfMinutes, repairPricePerMinute);
	}

	/**
	 * Builds a product line whose code, description, price and amount go through fillInvoiceLine,
	 * which also decides whether the line joins the header. The line is returned either way, so a
	 * line dropped for a zero amount still comes back to the caller.
	 */
	protected InvoiceLineProduct createProductInvoiceLine(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, long inventoryQty, double notRoundAmount, long processBUID, int soilQty, String budgetCode, ProductListPerCustomer plpc, int repairNumberOfMinutes, double repairPricePerMinute) {

		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		
		int priceFactor = 1;

		// The customer's contract coefficient applies only to type 1 lines when the coefficient
		// calculation setting is 1; a coefficient of 0 or below is treated as 1.
		double coeff = (invoiceLineType.getType() == 1) && (custInvGen.getSettingOrModule().getCoefficientCalculationSS() == 1) ? invoiceHeader.getCustomer().getContractCoefficient() : 1.0; 
		if (coeff <= 0) {
			coeff = 1.0;
		}

		// Any positive finishing method factor is used, so the division below never meets zero.
		if (finMethod != null && finMethod.getPriceFactor() > 0) {
			priceFactor = finMethod.getPriceFactor();
		}
		// An amount passed in non-zero is kept as given. Otherwise it is computed unless the rent
		// helper turns calculation off. Example: billed 10, price 2.00, coefficient 1.5, factor 2
		// and no discount give 10 * (2.00 * 1.5 / 2) = 15.00.
		if(price != -999.0 && notRoundAmount == 0.0) {
			if(invoiceLineRentUtilityBean == null || invoiceLineRentUtilityBean.isCalculateAmount()) {
				notRoundAmount = billedQty * (price * coeff / priceFactor) * (100.0 - discount) / 100.0;
			}
		}
		custInvGen.writeDebugMessage(5,  "notRoundAmount=" + notRoundAmount);

		// Empty and null custom values both fall back to the product's code or description, and
		// then to "-". The price is rounded to the customer currency's decimals and the amount to
		// the invoice amount decimals.
		fillInvoiceLine(invoiceLine, invoiceLineType, invoiceHeader, 
				customCode != null && !"".equals(customCode) ? customCode : product != null ? product.getCode() : "-",  
				customDescription != null && !"".equals(customDescription) ? customDescription : product != null ? product.getStrDescription() : "-",  
				billedQty, ABSNumberUtils.round(price, invoiceHeader.getCustomer().getCurrency().getDecimals()), discount, ABSNumberUtils.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), priceFactor, budgetCode);

		// Type 26 lines read the finishing method's wash type, so a finishing method is required
		// for them: wash type 0 gives subtype 29 and any other gives 30.
		if (invoiceLineType.getType() == 26) {
			if (finMethod.getWashType() == 0) {
				invoiceLine.setInvoiceLineSubType(29L);
			} else {
				invoiceLine.setInvoiceLineSubType(30L);
			}
		} else {
			invoiceLine.setInvoiceLineSubType(0L);
		}
		invoiceLine.setProduct(product);
		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setAbusedQuantity(0L);
		invoiceLine.setSoilQuantity(soilQty);
		invoiceLine.setSoilCountMethod(soilCountMethod);
		invoiceLine.setDelayedEvenExchange(0);
		invoiceLine.setReplacementPrice(0);
		invoiceLine.setBillingMethod(billingMethod);
		
		invoiceLine.setPriceFactor(priceFactor);
		if(product != null) {
			invoiceLine.setProductGroup(product.getProductGroup());
		}
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBUID));
		invoiceLine.setBudgetCode(budgetCode);

		if(plpc != null && plpc.getID() > 0) {
			invoiceLine.setProductListPerCustomer(plpc);
		}
		
		// Runs after the line type is known, because the remark copy depends on the line type and
		// the invoice frequency.
		copyInvoiceLineRemarkFromPLPCRemark(invoiceLineType, invoiceHeader, plpc, invoiceLine);

		invoiceLine.setRepairNumberOfMinutes(repairNumberOfMinutes);
		invoiceLine.setRepairPricePerMinute(repairPricePerMinute);
		
		return invoiceLine;
	}
	
	protected InvoiceLineVarious createVariousInvoiceLine(InvoiceHeader invoiceHeader, String code, String description, double billQuantity, double overAmount, double percentage, double amount, double price, long processBUID, String budgetCode, double minimumAmount, double maximumAmount, int repairNumberOfMinutes, double repairPricePerMinute) throws ServerArchipelException {
		return createVariousInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(invoiceLineType), invoiceHeader, code, description, billQuantity, overAmount, percentage, amount, price, processBUID, budgetCode, minimumAmount, maximumAmount, repairNumberOfMinutes, repairPricePerMinute);
	}
	
	/**
	 * Builds a various line through fillInvoiceLine with discount 0 and price factor 1, then adds
	 * the over amount, percentage and limits. The transaction type takes the same -999 value as in
	 * the other various builder.
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, double billQuantity, double overAmount, double percentage, double amount, double price, long processBUID, String budgetCode, double minimumAmount, double maximumAmount, int repairNumberOfMinutes, double repairPricePerMinute) {

		InvoiceLineVarious invoiceLine = new InvoiceLineVarious();
		
		fillInvoiceLine(invoiceLine, invoiceLineType,invoiceHeader, code, description, billQuantity, price, 0, ABSNumberUtils.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 1, budgetCode);
		invoiceLine.setOverAmount(overAmount);
		invoiceLine.setPercentage(percentage);
		invoiceLine.setTransactionDate(null);
		invoiceLine.setTransactionType(-999);
				
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBUID));	
		
		invoiceLine.setBudgetCode(budgetCode);
		invoiceLine.setMinimumAmount(minimumAmount);
		invoiceLine.setMaximumAmount(maximumAmount);

		invoiceLine.setRepairNumberOfMinutes(repairNumberOfMinutes);
		invoiceLine.setRepairPricePerMinute(repairPricePerMinute);
		
		return invoiceLine;
	}
	
	/**
	 * Common core for generated lines. It makes sure the header has a line list, adds the line
	 * unless the zero-amount rule below drops it, writes a level 5 trace, and then resets the
	 * shared fields. The fields are set after the add, and the list holds the same object, so they
	 * still reach the added line. Tax group, turnover group and remark are cleared here, so
	 * callers must set them afterwards.
	 */
	protected void fillInvoiceLine(InvoiceLine invoiceLine, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String customCode, String customDescription, double billedQty, double price, double discount, double amount, int priceFactor, String budgetCode) {
		if (invoiceHeader.getInvoiceLines() == null) {
			invoiceHeader.setInvoiceLines(new ArrayList<>());
		}
		
		// Zero-amount lines are always kept when the zero-lines setting is on or when the document
		// type is 4 or 5.
		boolean zeroLinesOrRevenue = custInvGen.getSettingOrModule().isZeroLines() || invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5;
		boolean addedToHeader = true;
		boolean isSubTypeRentFreeOfCharge = false;
		// Only the first subtype of the line type is checked for subtype 45.
		if (invoiceLineType != null && invoiceLineType.getSubType() != null && !invoiceLineType.getSubType().isEmpty()) {
			isSubTypeRentFreeOfCharge = invoiceLineType.getSubType().get(0).getSubtype() == 45L;
		}
		// A zero amount line is dropped only when zero lines are not enabled, the document type is
		// not 4 or 5, the price is not the -999 marker, the line type is not 26, 27 or of type 9,
		// and the first subtype is not 45; even then a line of type ID 15 is still added. Note
		// that this reads the type passed in, since the line's own type is set only further below.
		if (!zeroLinesOrRevenue && amount == 0.0 && price != -999 && invoiceLineType.getID() != 26L && invoiceLineType.getID() != 27L && invoiceLineType.getType() != 9 && !isSubTypeRentFreeOfCharge) { 
			if (invoiceLineType.getID() == 15L) {
				invoiceHeader.getInvoiceLines().add(invoiceLine);
			} else {
				addedToHeader=false;
			}
		} else {
			invoiceHeader.getInvoiceLines().add(invoiceLine);
		}
		
		// The trace says "price/month" only for frequency 115 or an isMonthlyPrice1 frequency
		// together with line type 1, 19 or 20; otherwise it says "price".
		if ((invoiceHeader.getInvoiceFrequency().getID() != 115L  && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())  ) || (invoiceLineType.getType() != 1 && invoiceLineType.getType() != 19 && invoiceLineType.getType() != 20)) {
			custInvGen.writeDebugMessage(5, "Invoice Line: price=" + price + ", discount=" + discount + ", qty=" + billedQty + ", amount=" + amount + ", priceFactor=" + priceFactor + (!addedToHeader ?", NOT CREATED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! ":"") + (budgetCode != null && !budgetCode.isEmpty() ? ", budget code=" + budgetCode : ""));
		} else {
			custInvGen.writeDebugMessage(5, "Invoice Line: price/month=" + price + ", discount=" + discount + ", qty=" + billedQty + ", amount=" + amount + ", priceFactor=" + priceFactor + (!addedToHeader ?", NOT ADDED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! ":"") + (budgetCode != null && !budgetCode.isEmpty() ? ", budget code=" + budgetCode : ""));	
		}

		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setRemark(null);
		invoiceLine.setCode(customCode);
		invoiceLine.setDescription(customDescription);
		invoiceLine.setAdjustmentAmount(0.0);
		invoiceLine.setAdjustmentPrice(0.0);
		invoiceLine.setAdjustmentBilledQty(0.0);
		invoiceLine.setExtend(true);
		invoiceLine.setAmount(amount);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setTaxType(0);
		invoiceLine.setTaxGroup(null);
		invoiceLine.setSubjectToMinimum(invoiceLineType == null ? false : invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setGenerated(true);
		invoiceLine.setOriginalAmount(0.0);
		invoiceLine.setBudgetCode(budgetCode);
		// The coefficient is reset to -999 on every line built here; a caller that needs a real
		// coefficient must set it afterwards.
		invoiceLine.setContractCoefficient(-999.0);
	}	

	/**
	 * Returns the next-period rent price, or -999 when there are no price lists or no price is
	 * found. The passed PLPC is changed in place: billing method 0 becomes 3 before the lookup.
	 */
	protected double getRentPriceAtDate(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, List<PriceListPerCustomer> priceLists, int frequency) throws ServerArchipelException {
		if(priceLists == null) {
			return -999;
		}

		double price = -999;		
		int savBillingMethod = plpc.getBillingMethod();
		if(savBillingMethod == 0) {
			plpc.setBillingMethod(3);
		}	
		
		GenericPrice gPrice = null;
		
		// The standard future rent price (type 2) at the next period start is used unless the PLPC
		// has a rent price frequency or is a changes-per-week type 2 product with billing method
		// 1. Those cases use the changes-per-week lookup, keyed by rent type and the frequency
		// argument, or by type 2 and the PLPC's number of washes.
		if(!plpc.isRentPriceFrequency() && (plpc.getProduct().getTypeOfMerchandise() != 2 || plpc.getBillingMethod() != 1 || !plpc.isChangesPerWeek())) {
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc, invoiceHeader.getNextPeriodStartDate(), false, null);

		} else {
			gPrice = pdPrices.findChangesPerWeekFuturePrice(plpc.isRentPriceFrequency() ? plpc.getRentType(settingsAndModules.hasModule(ABSModules.UNDERUSE)) : 2, plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(), invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getNextPeriodStartDate(), priceLists, null);	
		}
		
		// A contract coefficient of 0 is treated as 1.
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();

		if (gPrice != null) {
			price = gPrice.getPrice();
			// Frequency 115 multiplies by 4.33: a price of 10.00 becomes 43.30 when the
			// coefficient calculation setting is not 1. Frequency 112 uses the customer rent
			// price's own coefficient when it is positive, else the customer's. Other frequencies
			// keep the price unchanged.
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
				price = transformInMonthlyPrice(price, invoiceHeader, 4.33, false, settingsAndModules.getCoefficientCalculationSS());
			} else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
				if (gPrice instanceof CustomerRentPrice && ((CustomerRentPrice) gPrice).getCoefficient() > 0.0) {
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				}
				price = transformInMonthlyPrice(price, invoiceHeader, coef, false, settingsAndModules.getCoefficientCalculationSS());
			}
		}
		return price;
	}
	
	/**
	 * True for exactly six frequency IDs; fillInvoiceLine uses it to choose its trace wording.
	 */
	public boolean isMonthlyPrice1(long invoiceFrequencyNumber) {
		return invoiceFrequencyNumber == 111L || invoiceFrequencyNumber == 121L || invoiceFrequencyNumber == 131L ||
			   invoiceFrequencyNumber == 141L || invoiceFrequencyNumber == 161L || invoiceFrequencyNumber == 171L;
	}
	
	/**
	 * When the conditions below do not hold, or the PLPC does not print its remark, the line keeps
	 * the null remark set by fillInvoiceLine.
	 */
	private void copyInvoiceLineRemarkFromPLPCRemark(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, InvoiceLineProduct invoiceLine) {
		if (plpc == null) {
			return;
		}

		// copy the PLPC remark to lines of type 1 or 2, except for invoice frequencies 0 and 200
		if (((invoiceHeader.getInvoiceFrequency().getID() != 0L) && (invoiceHeader.getInvoiceFrequency().getID() != 200L)) && ((invoiceLineType.getType() == 1) || (invoiceLineType.getType() == 2))) {
			if (plpc.isPrintRemarkOnInvoice()) {
				invoiceLine.setRemark(plpc.getRemark());
			}
			return;
		}
	}
	
	/**
	 * Get dummy PLPCs for each size definition in the CDN lines. 
	 *  
	 * @param invoiceHeader Invoice header
	 * @param plpc Original product list per customer, taken as source for the dummy ones
	 * @param cdnLines Client delivery note lines from which the new plpcs are generated
	 * @param priceLists used for finding the correct price
	 * @param discountLists used for finding the correct discount
	 * @return A list of new product list per customer objects
	 * @throws ServerArchipelException any exception
	 */	
	protected List<ProductListPerCustomer> getDummyPLPCLinesFromCDNLines(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList<?> cdnLines, List<PriceListPerCustomer> priceLists, List<DiscountListPerCustomer> discountLists) throws ServerArchipelException {
		
		// Collects the distinct sizes of delivery note lines that have the PLPC's product and
		// finishing method and fall inside the PLPC's active period on the note's delivery date;
		// distinctness follows SizeDefinition.equals.
		ArrayList<SizeDefinition> sizeDefinitions = new ArrayList<>();
		Iterator<?> it = cdnLines.iterator();
		
		while (it.hasNext()) {
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
			if (!plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate())) {
				continue;
			}
			if (plpc.getProduct().getID() == cdnl.getProduct().getID() && plpc.getFinishingMethod().getID() == cdnl.getFinishingMethod().getID() && !sizeDefinitions.contains(cdnl.getSizeDefinition())) {
				sizeDefinitions.add(cdnl.getSizeDefinition());
			}
		}

		// No matching size gives null, not an empty list, so callers must check for null.
		if (sizeDefinitions.isEmpty()){
			return null;
		}
		// Delegates with price type 1 and no PLPC list to check against.
		return getDummyPLPCLinesFromSDef(invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, 1, null);
	}

	/**
	 *
	 * @param invoiceHeader Invoice header
	 * @param plpc Original PLPC used a source for the new one 
	 * @param sizeDefinitions Size definition to be used for filling the prices and discounts from the new sizes
	 * @param priceLists Price lists for finding the new price
	 * @param discountLists Discount lists for finding the new discount
	 * @param priceType Price type to be taken in consideration - rent, sales etc.
	 * @param allPlpcs To avoid the duplication in the product list either from PLPC or from SQ, so all PLPC taken in account
	 * @return A list of dummy PLPC for each new size
	 * @throws ServerArchipelException any exception
	 */	
	protected List<ProductListPerCustomer> getDummyPLPCLinesFromSDef(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, 
			List<SizeDefinition> sizeDefinitions, List<PriceListPerCustomer> priceLists, List<DiscountListPerCustomer> discountLists, 
			int priceType, List<ProductListPerCustomer> allPlpcs) throws ServerArchipelException {
	
		// For each size, a copy of the base PLPC is made and the price and discount are looked up
		// at the header end date. The copy is kept only when the price or discount found belongs
		// to a different entry than the base PLPC. The result can be empty but is never null.
		ArrayList<ProductListPerCustomer> dummyPLPCs = new ArrayList<>();
		Iterator<SizeDefinition> it = sizeDefinitions.iterator();
		
		while (it.hasNext()) {
			SizeDefinition sDef = it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);

			GenericPrice gp = pdPrices.findPriceForPriceLists(priceType, priceLists, dummyPLPC, invoiceHeader.getEndDate(), false);
			GenericDiscount gd = pdPrices.findDiscount(priceType, discountLists, dummyPLPC, invoiceHeader.getEndDate());

			boolean bDifferent = false;

			// A customer rent price counts only when it belongs to another PLPC that is also in
			// allPlpcs, so a null allPlpcs never counts. A customer wash price counts when it
			// belongs to another PLPC. The general and sales prices count when they carry another
			// size ID.
			if (gp != null) {
				if (gp instanceof CustomerRentPrice) {
					CustomerRentPrice price = (CustomerRentPrice) gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID() && 
							     allPlpcs != null && allPlpcs.contains(price.getProductListPerCustomer());
				} else if (gp instanceof CustomerWashPrice) {
					CustomerWashPrice price = (CustomerWashPrice) gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if (gp instanceof CustomerSalesPrice) {
					CustomerSalesPrice price = (CustomerSalesPrice) gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				} else if (gp instanceof GeneralRentPrice) {
					GeneralRentPrice price = (GeneralRentPrice) gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				} else if (gp instanceof GeneralWashPrice) {
					GeneralWashPrice price = (GeneralWashPrice) gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				} else if (gp instanceof GeneralSalesPrice) {
					GeneralSalesPrice price = (GeneralSalesPrice) gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			
			// The discount is checked only when the price did not already decide. General
			// discounts count only when the base PLPC's size code is "*", so an entry for a
			// specific size is not split by a general discount.
			if (!bDifferent && gd != null) {
				if ((Object) gd instanceof CustomerRentDiscount) {
					CustomerRentDiscount price = (CustomerRentDiscount) (Object) gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if ((Object) gd instanceof CustomerWashDiscount) {	
					CustomerWashDiscount price = (CustomerWashDiscount) (Object) gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if ((Object) gd instanceof GeneralRentDiscount) {
					GeneralRentDiscount price = (GeneralRentDiscount) (Object) gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID() && "*".equals(plpc.getSizeDefinition().getCode());
				} else if ((Object) gd instanceof GeneralWashDiscount) {
					GeneralWashDiscount price = (GeneralWashDiscount) (Object) gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID() && "*".equals(plpc.getSizeDefinition().getCode());
				}
			}

			// The found price and discount are stored under the requested price type on the copy,
			// and its size and description are refreshed in the customer's language.
			if (bDifferent) {
				dummyPLPC.setCurrentPrice(priceType, gp);
				dummyPLPC.setCurrentDiscount(priceType, gd);
				invoiceLineUtilityBean.loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				invoiceLineUtilityBean.updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
				dummyPLPCs.add(dummyPLPC);
			}
		}
		return dummyPLPCs;
	}
	
	/**
	 * Scans the delivery note lines for the first one whose product has the requested type of
	 * merchandise and returns a PLPC built from it, or null when none matches or the list is null.
	 * The passed list is changed: a line is removed when its line type (5 for merchandise 3, else
	 * 26) is not defined, and in the activity case below. Lines of another merchandise type are
	 * skipped and kept.
	 */
	protected ProductListPerCustomer getDummyPLPCfromCDN(ArrayList<?> cDeliveryNoteLines, Customer customer, Date date, 
			List<PriceListPerCustomer> priceLists, List<DiscountListPerCustomer> discountLists, int typeOfMerchandise, ArrayList<?> customerActivities) throws ServerArchipelException {
		if (cDeliveryNoteLines == null) {
			return null;
		}
		Iterator<?> it = cDeliveryNoteLines.iterator();
		while(it.hasNext()) {
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
			ProductListPerCustomer plpc = buildPLPC(customer, date, cdnl);
			
			if (plpc.getProduct().getTypeOfMerchandise() == typeOfMerchandise) {
				// Merchandise type 3 gets a price of type 4 only. Every other matching type gets a
				// price and a discount of type 1, both looked up at the given date.
				if(plpc.getProduct().getTypeOfMerchandise() == 3) {
					if (!isInvoiceLineTypeDefined(5)) {
						it.remove();
						continue;
					}
					plpc.setCurrentPrice(4, pdPrices.findPriceForPriceLists(4, priceLists, plpc, date, false));
				} else {
					if (!isInvoiceLineTypeDefined(26)) {
						it.remove();
						continue;
					}
					plpc.setCurrentPrice(1, pdPrices.findPriceForPriceLists(1, priceLists, plpc, date, false));
					plpc.setCurrentDiscount(1, pdPrices.findDiscount(1, discountLists, plpc, date));
				}
			} else {
				continue;
			}
			// The billing method set by buildPLPC is replaced with 0 once the prices are found.
			plpc.setBillingMethod(0);
			invoiceLineUtilityBean.updateStrDescription(plpc.getProduct(), customer.getLanguage(), invoiceEntities);
			invoiceLineUtilityBean.updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage(), invoiceEntities);
			invoiceLineUtilityBean.updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage(), invoiceEntities);
			
			boolean found = false;

			// A NoDataFoundException from the process unit lookup or from loading the customer's
			// product group leaves found false, so the product group then comes from the invoice
			// entities instead.
			try {
				ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
				pgpc.setCustomer(customer);
				pgpc.setProductGroup(plpc.getProduct().getProductGroup());
				
				if (cdnl.getClientDeliveryNote().getInvoiceBU() != null) {
					plpc.setProcessBU_ID(cdnl.getClientDeliveryNote().getInvoiceBU().getID());
				} else {
					plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID()));
				}
				pdProductGroupPerCustomer.loadInfo(pgpc, false);
				if (pgpc.getCustomCode() != null) {
					// The customer's custom code and description are written onto the product's
					// own product group object.
					plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
					plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
					found = true;
				}
			} catch (NoDataFoundException e) {
				// ignore
			}

			if (!found) {
				invoiceEntities.getProductGroupFromList(plpc.getProduct().getProductGroup());
				invoiceLineUtilityBean.updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage(), invoiceEntities);
			}
			// With invoice per activity, a product whose group activity is not among the customer
			// activities has its customer ID set to -1 and its line removed from the list, but the
			// PLPC is still returned, so callers can test the customer ID.
			if (custInvGen.hasModule(ABSModules.INVOICEPERACTIVITY) && customerActivities != null) {
				pdProductGroup.loadInfo(plpc.getProduct().getProductGroup());
				long activityID = plpc.getProduct().getProductGroup().getActivity().getID();
				Iterator<?> cua = customerActivities.iterator();
				boolean activityToBeInvoiced = false;
				while(cua.hasNext()) {				
					if(activityID == ((CustomerActivities) cua.next()).getActivity().getID()) {
						activityToBeInvoiced = true;
						break;
					}
				}
				if(!activityToBeInvoiced) {
					plpc.setCustomerID(-1);
					it.remove();
				}
				return plpc;
			}
			return plpc;
		}
		return null;
	}
	
	/**
	 * Builds a temporary PLPC active from the note's delivery date until the given date, starting
	 * with billing method 4, and loads the product, size and finishing method from the cached
	 * lists.
	 */
	private ProductListPerCustomer buildPLPC(Customer customer, Date date, ClientDeliveryNoteLine cdnl) throws ServerArchipelException {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setCustomerID(customer.getID());
		plpc.setBillingMethod(4);
		plpc.setProduct(cdnl.getProduct());
		plpc.setSizeDefinition(cdnl.getSizeDefinition());
		plpc.setFinishingMethod(cdnl.getFinishingMethod());
		plpc.setDateActive(cdnl.getClientDeliveryNote().getDeliveryDate());
		plpc.setDateInactive(date);
		invoiceLineUtilityBean.loadProductFromList(cdnl.getProduct());
		invoiceLineUtilityBean.loadSizeDefinitionFromList(cdnl.getSizeDefinition());
		invoiceLineUtilityBean.loadFinishingMethodFromList(cdnl.getFinishingMethod(), customer.getLanguage());
		return plpc;
	}
	
	/**
	 * Returns true when the activities carry at least two different processing business unit IDs,
	 * each being compared with the first one; null or single-entry lists give false. Example:
	 * units 3, 3, 5 give true. Entries with no unit are given the session's current unit in place.
	 */
	protected boolean hasMoreBU(List<InvoiceLineActivity> invoiceLineActivitiesPerProcBU) {
		if (invoiceLineActivitiesPerProcBU == null) {
			return false;
		}
		Iterator<InvoiceLineActivity> it = invoiceLineActivitiesPerProcBU.iterator();
		InvoiceLineActivity ilA = null;
		BusinessUnit procBU = null;
		boolean hasMore = false;
		while (it.hasNext()) {
			ilA = it.next();
			// lines without a processing business unit get the current business unit
			if(ilA.getProcessingBusinessUnit() == null) {
				ilA.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
			}
			if(procBU == null) {
				procBU = ilA.getProcessingBusinessUnit();
			} else {
				if(procBU.getID() != ilA.getProcessingBusinessUnit().getID()) {
					hasMore = true;
				}
			}
		}
		return hasMore;
	}
	
	/**
	 * Example: price 12.50 with discount 10 gives 11.25, rounded to priceDecimals.
	 */
	protected double getNETPrice(double price, double discount, int priceDecimals) {
        return ABSNumberUtils.round(price * (100.0 - discount) / 100.0, priceDecimals);
	}
	
    /**
     * Orders price lists by ascending priority, equal priorities comparing as 0. Elements that are
     * not PriceListPerCustomer cause a ClassCastException. Being Serializable lets collections
     * that hold it be serialised.
     */
    protected static class PriceListsComparator implements Comparator, Serializable {

		PriceListsComparator() {
        	
        }
        
        @Override
        public int compare(Object o1, Object o2) {
            PriceListPerCustomer plpc1 = (PriceListPerCustomer) o1;
            PriceListPerCustomer plpc2 = (PriceListPerCustomer) o2;
            if(plpc1.getPriority() < plpc2.getPriority()) {
            	return -1;
            }
            if(plpc1.getPriority() > plpc2.getPriority()) {
            	return 1;
            }
            return 0;         
        }
	}

	/**
	 * Gives the line one cost centre report entry for the year and week and one cost centre
	 * invoice entry, both carrying the line's billed quantity and amount. Any lists already on the
	 * line are replaced. A null cost centre leaves the line untouched.
	 */
	protected void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter, int year, int week) {

		if(costCenter == null) {
			return;
		}

		ArrayList<CostCenterReport> costCenterReportLines = new ArrayList<>();
		CostCenterReport costReportInfo = new CostCenterReport();
		costReportInfo.setCostCenter(costCenter);
		costReportInfo.setYear(year);
		costReportInfo.setWeek(week);
		costReportInfo.setQuantity(invoiceLine.getBilledQty());
		costReportInfo.setAmount(invoiceLine.getAmount());

		costCenterReportLines.add(costReportInfo);

		invoiceLine.setAllCostCenterReportLines(costCenterReportLines);

		ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines = new ArrayList<>();
		CostCenterInvoiceLine costCenterInvoiceLine = new CostCenterInvoiceLine();
		costCenterInvoiceLine.setCostCenter(costCenter);
		costCenterInvoiceLine.setQuantity(invoiceLine.getBilledQty());
		costCenterInvoiceLine.setAmount(invoiceLine.getAmount());

		costCenterInvoiceLines.add(costCenterInvoiceLine);

		invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
	}

	/**
	 * Multiplies by the coefficient and rounds to the currency's decimals, for example 8.00 * 4.33
	 * = 34.64. The price is returned as is for the -999 marker, when hasBM2Excess is set, or when
	 * the coefficient calculation setting is 1.
	 */
	protected double transformInMonthlyPrice(double weeklyPrice, InvoiceHeader invoiceHeader, double coefficient, boolean hasBM2Excess, int coefficientCalculationSS) {
		if(weeklyPrice != -999.0 && !hasBM2Excess && coefficientCalculationSS != 1)	{
			double monthlyPrice = weeklyPrice * coefficient;
			return ABSNumberUtils.round(monthlyPrice, invoiceHeader.getCurrency().getDecimals());
		}
		return weeklyPrice;
	}
	
	/**
	 * Like getRentPriceAtDate, but the lookup uses the next period end date and the header end
	 * date. The found price is stored on the PLPC as its current type 2 price, and the converted
	 * amount is written back into that price object, so the PLPC sees the converted value. It
	 * returns null when there are no price lists or no price is found.
	 */
	protected GenericPrice getRentPriceFuture(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, List<PriceListPerCustomer> priceLists, int frequency) throws ServerArchipelException {
		
		if(priceLists == null) {
			return null;
		}
		
		double price = -999;		
		int savBillingMethod = plpc.getBillingMethod();
		
		if(savBillingMethod == 0) {
			plpc.setBillingMethod(3);
		}
			
		GenericPrice gPrice = null;

		if((!plpc.isRentPriceFrequency() && (plpc.getProduct().getTypeOfMerchandise() != 2 || plpc.getBillingMethod() != 1 || !plpc.isChangesPerWeek()))) {
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc, invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);	
			
		} else {
			// The under-use module is read from custInvGen here, whereas getRentPriceAtDate and
			// getRentPriceInFuture read it from settingsAndModules.
			boolean hasUnderUse = custInvGen.hasModule(ABSModules.UNDERUSE);
			gPrice = pdPrices.findChangesPerWeekFuturePrice(plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse) : 2,plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(), invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getNextPeriodEndDate(), priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);	
		}
		
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0.0 ? 1.0 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null) {
			price = gPrice.getPrice();
			if(invoiceHeader.getInvoiceFrequency().getID() == 115L) {
				price = transformInMonthlyPrice(price, invoiceHeader, 4.33, false, settingsAndModules.getCoefficientCalculationSS());
			} else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
				if (gPrice instanceof CustomerRentPrice && ((CustomerRentPrice) gPrice).getCoefficient() > 0.0) {
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				}
				price = transformInMonthlyPrice(price, invoiceHeader, coef, false, settingsAndModules.getCoefficientCalculationSS());
			}	
			gPrice.setPrice(price);
		}		
		return gPrice;
	}
	
	/**
	 * Collects the distinct sizes of SQ set rows with the PLPC's product and finishing method,
	 * returning null when there are none. The raw list must hold SQSetInCirculation objects.
	 */
	protected ArrayList getDummyPLPCLinesFromSQSet(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek, List<DiscountListPerCustomer> discountLists) throws ServerArchipelException {
		ArrayList sizeDefinitions = new ArrayList<>();
		Iterator it = sqLines.iterator();
		
		while (it.hasNext()) {
			SQSetInCirculation sqSetInCirculation = (SQSetInCirculation) it.next();
			if (plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID() && plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID() && !sizeDefinitions.contains(sqSetInCirculation.getSizeDefinition())) {
				sizeDefinitions.add(sqSetInCirculation.getSizeDefinition());
			}
		}
		if (sizeDefinitions.isEmpty()){
			return null;
		}
		return getDummyPLPCLinesFromSDefCW(invoiceHeader, plpc, changesPerWeek, sizeDefinitions, discountLists);
	}
	
	/**
	 * For each size, a copy of the PLPC is made and the changes-per-week rent price (type 2) and
	 * the type 2 discount are looked up at the header end date. The copy is kept when the price or
	 * discount belongs to another PLPC or carries another size. Unlike getDummyPLPCLinesFromSDef,
	 * there is no "*" size condition and no PLPC list check. Kept copies get their product, size
	 * and finishing method loaded.
	 */
	protected ArrayList getDummyPLPCLinesFromSDefCW(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int changesPerWeek, ArrayList sizeDefinitions, List<DiscountListPerCustomer> discountLists) throws ServerArchipelException {
		ArrayList dummyPLPCs = new ArrayList<>();
		Iterator it = sizeDefinitions.iterator();
		while (it.hasNext()) {
			SizeDefinition sDef = (SizeDefinition) it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			
			// The lookup uses the new size sDef, as does the discount below.
			GenericPrice gp = pdPrices.findChangesPerWeekPrice(2, changesPerWeek, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), sDef.getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false, false, false);
			GenericDiscount gd = pdPrices.findDiscount(2, discountLists, dummyPLPC, invoiceHeader.getEndDate());
			boolean bDifferent = false;
			if (gp != null) {
				if (gp instanceof CustomerRentPrice) {
					CustomerRentPrice price = (CustomerRentPrice) gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if (gp instanceof GeneralRentPrice) {
					GeneralRentPrice price = (GeneralRentPrice) gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			
			if (!bDifferent && gd != null) {
				if ((Object) gd instanceof CustomerRentDiscount) {
					CustomerRentDiscount price = (CustomerRentDiscount) (Object) gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if ((Object) gd instanceof GeneralRentDiscount) {
					GeneralRentDiscount price = (GeneralRentDiscount) (Object) gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			
			if (bDifferent) {
				dummyPLPC.setCurrentPrice(2, gp);
				dummyPLPC.setCurrentDiscount(2, gd);
				invoiceLineUtilityBean.loadProductFromList(dummyPLPC.getProduct());
				invoiceLineUtilityBean.loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				invoiceLineUtilityBean.loadFinishingMethodFromList(dummyPLPC.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());
				dummyPLPCs.add(dummyPLPC);
			}			
		}	
		return dummyPLPCs;
	}
	
	/**
	 * Get dummy PLPCs for each product,size,finish method in the SQ. 
	 *  
	 * @param invoiceHeader Invoice header
	 * @param plpc Original product list per customer, taken as source for the dummy ones
	 * @param sqLines SQ lines of type "DTOSQItemsInCirculation" or "DTOSQMaxItemInCirculation"
	 * @param priceLists used for finding the correct price
	 * @param discountLists used for finding the correct discount
	 * @param priceType Price type to be taken in consideration - rent, sales etc.
	 * @param allPlpcs To avoid the duplication in the product list either from PLPC or from SQ, so all PLPC taken in account
	 * @return A list of new product list per customer objects
	 * @throws ServerArchipelException any exception
	 */	
	protected List<ProductListPerCustomer> getDummyPLPCLinesFromSQ(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, 
			List sqLines, List<PriceListPerCustomer> priceLists, List<DiscountListPerCustomer> discountLists, int priceType, List<ProductListPerCustomer> allPlpcs) throws ServerArchipelException {
		// Returns null for a null list. Only DTOSQItemsInCirculation and DTOSQMaxItemInCirculation
		// rows are read, and other element types are ignored.
		if (sqLines == null) {
			return null;
		}
		List<SizeDefinition> sizeDefinitions = new ArrayList<>();
		Iterator it = sqLines.iterator();
		
		while (it.hasNext()) {
			Product product = null;
			SizeDefinition size = null;
			FinishingMethod finMeth = null;
			Object elem = it.next();
			// New product, size and finishing method objects are built from the IDs alone, so the
			// matching below depends on those classes' equals.
			if (elem instanceof DTOSQItemsInCirculation) {
				product = new Product(((DTOSQItemsInCirculation) elem).getProductID());
				size = new SizeDefinition(((DTOSQItemsInCirculation) elem).getSizeDefID());
				finMeth = new FinishingMethod(((DTOSQItemsInCirculation) elem).getFinishingMethodID());
			}		
			if (elem instanceof DTOSQMaxItemInCirculation) {
				product = new Product(((DTOSQMaxItemInCirculation) elem).getProductId());
				size = new SizeDefinition(((DTOSQMaxItemInCirculation) elem).getSizeDefinitionId());
				finMeth = new FinishingMethod(((DTOSQMaxItemInCirculation) elem).getFinishingMethodId());
			}
			
			if (product != null && size != null && finMeth != null) {
				// A size is taken once, and only when allPlpcs does not already hold an entry for
				// the same customer, product, size and finishing method, so sizes with their own
				// PLPC are not duplicated.
				if (plpc.getProduct().getID() == product.getID() && plpc.getFinishingMethod().getID() == finMeth.getID() && 
						!sizeDefinitions.contains(size)	&& !belongToPLPCCollection(allPlpcs, plpc.getCustomer(), product, size, finMeth)) {
					sizeDefinitions.add(size);						
				}
			}
		}	
		if (sizeDefinitions.isEmpty()){
			return null;
		}
		// Returns null when no size qualifies, as the other collectors do.
		return getDummyPLPCLinesFromSDef(invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, priceType, allPlpcs);
	}
	
	/**
	 * Matches on customer, product, size and finishing method through equals; a null or empty list
	 * gives false.
	 */
	protected boolean belongToPLPCCollection(List<ProductListPerCustomer> allPlpcs, Customer customer, Product product, SizeDefinition size, FinishingMethod finMeth) {
		if (allPlpcs == null || allPlpcs.isEmpty()) {
			return false;
		}
		Iterator<ProductListPerCustomer> itPLPCs = allPlpcs.iterator();
		while (itPLPCs.hasNext()) {
			ProductListPerCustomer plpc = itPLPCs.next();
			if (plpc.getCustomer().equals(customer) && plpc.getProduct().equals(product) && 
				plpc.getSizeDefinition().equals(size) && plpc.getFinishingMethod().equals(finMeth)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Linear search by ID; a null or empty list gives false.
	 */
	protected boolean existsCostCenter(List<CostCenter> costCenters, long costCenterID) {
		if (costCenters == null || costCenters.isEmpty()) {
			return false;
		}
		Iterator<CostCenter> it = costCenters.iterator();
		boolean existsCC = false;
		while (it.hasNext()) {
			CostCenter costCenter = it.next();
			if (costCenter.getID() == costCenterID) {
				existsCC = true;
				break;
			}
		}
		return existsCC;
	}
	
	/**
	 * Attaches the two cost centre lists to the line. Per business unit activity lines are created
	 * only when hasMoreBU finds two or more units; hasMoreBU also fills in missing units along the
	 * way.
	 */
	protected void setAllRelatedInfo(List costCenterReportLines, List costCenterInvoiceLines, List<InvoiceLineActivity> invoiceLineActivitiesPerProcBU,
			InvoiceLine invLine) {
		InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);
		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);	
		if (hasMoreBU) {
			ila.createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,invLine);
		}
	}
	
	/**
	 * A billed quantity of 0 adds nothing; otherwise both lists are upserted for this cost centre,
	 * the report by year and week.
	 */
	protected void createCCLines(CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, int year, int week, double billedQty,
			double deliveredQty, boolean updateDelQty) {
		if (billedQty != 0) {
			ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, billedQty);
			ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, billedQty, deliveredQty,updateDelQty);
		}
	}
	
	/**
	 * The map must hold Integer sequence keys and Long quantities, since each entry is cast that
	 * way and passed to the rent helper as a double quantity.
	 */
	protected void insertOrUpdateInvoiceLineAddition(ArrayList invoiceLineAdditions, WearerEmployment wEmp,
			int year, int week, HashMap qtysPerSEQ) {
		Iterator it = qtysPerSEQ.keySet().iterator();
		while (it.hasNext()) {
			Integer sequence = (Integer) it.next();
			Long quantity = (Long) qtysPerSEQ.get(sequence);
			invoiceLineRentUtilityBean.insertOrUpdateInvoiceLineAddition(invoiceLineAdditions,wEmp,year,week,quantity.doubleValue(),sequence,false);
		}
	}
	
	/**
	 * The list holds CostCenterInvoiceLine entries. Each quantity is rounded to the given
	 * decimals, and the amount is worked out again unless the price is -999, in which case the
	 * existing amount is kept; the amounts are summed. Example: price 4, coefficient 1.2, factor
	 * 2, quantity 5 and no discount give 4 * 1.2 / 2 * 5 = 12.
	 */
	protected double processCostCenterInvoiceFillDelQty(ArrayList costCenterReportLines, double price, double discount, int decimals, 
			HashMap deliveredAmtIncludingNoChargePerPrice, int priceFactor, double coefficient) {
		// A factor of 0 or below is treated as 1 so that the division stays defined.
		if (priceFactor <= 0) {
			priceFactor = 1;
		}
		
		Iterator it = costCenterReportLines.iterator();
		double amount = 0.0;
		int delAmtIncludingNoChargePerCC = 0;
		// The coefficient is applied here only when the setting says it was not already applied on
		// the price.
		double coeffNotYetOnPrice = settingsAndModules.getCoefficientCalculationSS() == InvoiceLineRentUtilityBean.COEFFICIENT_APPLIED_ON_PRICE ? 1.0 : coefficient;
		
		while (it.hasNext()) {
			CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine) it.next();
			delAmtIncludingNoChargePerCC = getDeliveredAmtIncludingNoChargefromHTHT(price, costReportInfo.getCostCenter(), deliveredAmtIncludingNoChargePerPrice);
			costReportInfo.setQuantity(ABSNumberUtils.round(costReportInfo.getQuantity(), decimals));
			if (price != -999.0) {
				costReportInfo.setAmount(ABSNumberUtils.round((price * coeffNotYetOnPrice / priceFactor) * costReportInfo.getQuantity() * (100.0 - discount) / 100.0, decimals));
			}
			amount += costReportInfo.getAmount();
			costReportInfo.setDeliveredQuantity(delAmtIncludingNoChargePerCC);
		}
		return amount;
	}
	
	/**
	 * The map is keyed by the boxed price and holds maps from cost centre to Integer, so the price
	 * must match the key exactly. A missing price or cost centre gives 0.
	 */
	protected int getDeliveredAmtIncludingNoChargefromHTHT(double price, CostCenter costCenter, HashMap deliveredAmtIncludingNoChargePerPrice) {
		Double dPrice = price;
		if (deliveredAmtIncludingNoChargePerPrice != null && deliveredAmtIncludingNoChargePerPrice.get(dPrice) != null) {		
				HashMap ht = (HashMap) deliveredAmtIncludingNoChargePerPrice.get(dPrice);
				if (ht.get(costCenter) != null) {
					Integer valuePerCostCenter = (Integer) ht.get(costCenter);
					return valuePerCostCenter;
				}
			} 
		return 0;
	}
	
	/**
	 * Budget variant that keys the lists by price and budget; a billed quantity of 0 adds nothing,
	 * and the invoice side gets delivered quantity 0.
	 */
	protected void createCCLinesHTBudget(CostCenter costCenter, HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice, 
			int year, int week, double billedQty, double price, String budget) {
		if (billedQty != 0) {
			ccrp.insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, billedQty, price, budget);
			ccil.insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, billedQty, price, 0.0, false, false, 0.0, budget, "");
		}
	}
	
	public void setPdWearerInventory(PDWearerInventory pdWearerInventory) {
		this.pdWearerInventory = pdWearerInventory;
	}
	
	/**
	 * Same lookup as getRentPriceFuture, but it returns the converted value and leaves the price
	 * object's own value unchanged; it gives -999 when there are no price lists or no price is
	 * found.
	 */
	protected double getRentPriceInFuture(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, List<PriceListPerCustomer> priceLists, int frequency) throws ServerArchipelException {
		if(priceLists == null) {
			return -999;
		}
		
		double price = -999;		
		int savBillingMethod = plpc.getBillingMethod();
		
		if(savBillingMethod == 0) {
			plpc.setBillingMethod(3);
		}
		
		GenericPrice gPrice = null;
		
		if((!plpc.isRentPriceFrequency() && (plpc.getProduct().getTypeOfMerchandise() != 2 || plpc.getBillingMethod() != 1 || !plpc.isChangesPerWeek()))) {
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc, invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);	
		} else {
			boolean hasUnderUse = settingsAndModules.hasModule(ABSModules.UNDERUSE);
			gPrice = pdPrices.findChangesPerWeekFuturePrice(plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse) : 2,plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(), invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getNextPeriodEndDate(), priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);	
		}
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null) {
			price = gPrice.getPrice();
			if(invoiceHeader.getInvoiceFrequency().getID() == 115L) {
				price = transformInMonthlyPrice(price, invoiceHeader, 4.33, false, settingsAndModules.getCoefficientCalculationSS());
			} else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
				if (gPrice instanceof CustomerRentPrice && ((CustomerRentPrice) gPrice).getCoefficient() > 0.0) {
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				}
				price = transformInMonthlyPrice(price, invoiceHeader, coef, false, settingsAndModules.getCoefficientCalculationSS());
			}
		}
		return price;
	}
	
	/**
	 * Accumulates per-client figures for a line, matching an entry by client ID and invoice line
	 * ID. Quantity and weight add up, and with a positive price the amount is price times the
	 * total quantity. When this call brings weight but no quantity, the amount uses the total
	 * weight instead. Example: price 2 with quantities 3 and 2 gives 5 and amount 10.
	 */
	protected void fillInvoiceLineClientInfo(InvoiceLine invLine, List<InvoiceLineClient> allInvoiceLineClients, double quantity, long clientID, double weight) throws ServerArchipelException {				
		Optional<InvoiceLineClient> ilClient = allInvoiceLineClients.stream().filter(il -> il.getClient().getID() == clientID && il.getInvoiceLine().getID()==invLine.getID()).findFirst();
		
		if (ilClient.isPresent()) {
			ilClient.get().setQuantity(ilClient.get().getQuantity() + quantity);
			if (invLine.getPrice() > 0) {
				ilClient.get().setAmount(invLine.getPrice() * ilClient.get().getQuantity());
			}
			ilClient.get().setWeight(ilClient.get().getWeight() + weight);
			if (weight > 0 && quantity <= 0 && invLine.getPrice() > 0) {
				ilClient.get().setAmount(invLine.getPrice() * ilClient.get().getWeight());
			}
		} else {
			InvoiceLineClient invoiceLineClient = new InvoiceLineClient(invLine.getID());
			invoiceLineClient.setInvoiceLine(invLine);
			// A new entry loads the client by ID and copies its number and names; residents also
			// get their room number from the department room.
			Client client = pdClient.getClientByID(clientID);
			invoiceLineClient.setClient(client);
			invoiceLineClient.setClientNumber(client.getClientNumber());
			invoiceLineClient.setName(client.getName());
			invoiceLineClient.setFirstName(client.getFirstName());
			if(invoiceLineClient.getClient() instanceof ClientResident && (invoiceLineClient.getRoomNumber() == null || invoiceLineClient.getRoomNumber().isEmpty())) {
				ClientResident cr = (ClientResident) invoiceLineClient.getClient();
				pdDepartmentRoom.loadInfo(cr.getDepartmentRoom());
				invoiceLineClient.setRoomNumber(cr.getDepartmentRoom().getRoomNumber());
			}
			invoiceLineClient.setQuantity(quantity);
			if (invLine.getPrice() > 0) {
				invoiceLineClient.setAmount(invLine.getPrice() * invoiceLineClient.getQuantity());
			}
			invoiceLineClient.setWeight(weight);
			if (weight > 0 && quantity <= 0 && invLine.getPrice() > 0) {
				invoiceLineClient.setAmount(invLine.getPrice() * invoiceLineClient.getWeight());
			}
			allInvoiceLineClients.add(invoiceLineClient);
		}		
	}
	
	/**
	 * Returns the DTO as created when line type 16 is not defined. The periodical condition needs
	 * invoice type 1 or 4, the TRADE module and no settlement. For a non-zero frequency without
	 * that condition the DTO is also returned unchanged. Otherwise the sales work order lines are
	 * filtered by the route control rules, and the result flag is true only when lines remain.
	 */
	protected DTODirectLineGeneration prepareDirectLineGeneration(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		DTODirectLineGeneration dtoDirectLineGeneration = new DTODirectLineGeneration();
		if(!custInvGen.isInvoiceLineTypeDefined(16)) {
			return dtoDirectLineGeneration;
		}
		dtoDirectLineGeneration.setConditionForPeriodicalInvoice(
				(invoiceHeader.getInvoiceType() == 1 || invoiceHeader.getInvoiceType() == 4)
				&& this.settingsAndModules.hasModule(ABSModules.TRADE)
				&& !this.settingsAndModules.isSettlementActive()
				);
		if (invoiceHeader.getInvoiceFrequency().getID() != 0 && !dtoDirectLineGeneration.isConditionForPeriodicalInvoice()) {
			return dtoDirectLineGeneration;
		}
		ArrayList<WorkOrderLine> salesCollection = (ArrayList<WorkOrderLine>) custInvGen
				.getInitialCollection(CustomerCollection.WORKORDERSFORSALES);
		if ((salesCollection == null) || (salesCollection.isEmpty())) {
			dtoDirectLineGeneration.setDirectLineGenerationResult(false);
			return dtoDirectLineGeneration;
		}
		dtoDirectLineGeneration.setSalesAndCreditNotesLines(salesCollection.stream().filter(t -> checkConditionIfCommingFromRouteStatusControlInvoice(t.getWorkOrder(), invoiceHeader.getCustomer().isDirectInvSalesNotes())).collect(Collectors.toList()));
		dtoDirectLineGeneration.setDirectLineGenerationResult((dtoDirectLineGeneration.getSalesAndCreditNotesLines() != null) && (!dtoDirectLineGeneration.getSalesAndCreditNotesLines().isEmpty()));
		return dtoDirectLineGeneration;
	}

	public InvoiceSettingAndModulesReader getSettingsAndModules() {
		return settingsAndModules;
	}

	public void setSettingsAndModules(InvoiceSettingAndModulesReader settingsAndModules) {
		this.settingsAndModules = settingsAndModules;
	}

	public PDWearerInventory getPdWearerInventory() {
		return pdWearerInventory;
	}
	
	protected boolean checkConditionIfCommingFromRouteStatusControlInvoice(WorkOrder workOrder,boolean customerIsDirectSalesNote) {
	   // Applies only when the run has a route control. A direct work order is rejected when the
	   // customer does not invoice sales notes directly. When invoicing differently from RSC sales
	   // is set, only direct orders pass; when it is not set, only non-direct ones pass. Orders
	   // tied to another route control are rejected. Without a route control every order passes.
	   if (custInvGen.getParam().getRouteControl() != null)
	   {
		   
		   if (!customerIsDirectSalesNote && workOrder.isDirectInvoice())
		   {
			   // independent of the parameter "different invoice from Sales from RSC"
	    	   custInvGen.writeDebugMessage(2, "No direct sales possible for workOrder " + workOrder.getWorkOrderNumber() + "! Please invoice it directly!");
	    	   return false;
	       }
		   if (workOrder.isDirectInvoice() && !custInvGen.getParam().isDifferentInvoiceFromSalesFromRSC())
		   {
			   custInvGen.writeDebugMessage(2, "skip workOrder " + workOrder.getWorkOrderNumber() + " is direct, will be invoiced separately");
			   return false;
		   }
		   if (custInvGen.getParam().isDifferentInvoiceFromSalesFromRSC() && !workOrder.isDirectInvoice())
		   {
			   custInvGen.writeDebugMessage(2, "skip workOrder " + workOrder.getWorkOrderNumber() + " is not direct, will not be invoiced separately");
			   return false;
		   }
		   if (workOrder.getRouteControl() != null && !workOrder.getRouteControl().equals(custInvGen.getParam().getRouteControl()))
		   {
			   custInvGen.writeDebugMessage(2, "skip workOrder " + workOrder.getWorkOrderNumber() + " it will be invoiced on a different route.");
			   return false;
		   }
	   }
	    return true;
	}
	
	/**
	 * Looks up a tax group keyed "type*subtype" for the customer's country, for example type 3
	 * with subtype 0 gives "3*0", and falls back to the per-type map. The line's tax group becomes
	 * null when neither map has an entry.
	 */
	protected void attachTaxGroupToInvoiceLine(InvoiceHeader invoiceHeader, InvoiceLine invLine) throws ServerArchipelException {
		InvoiceLineTaxes invLineTax = getBean(InvoiceLineTaxes.class);
		TaxGroup taxGroup = null;
		HashMap<Integer, TaxGroup> taxGroups = invLineTax.getTaxGroupPerInvoiceLineType(custInvGen, null, invoiceHeader.getCustomer().getID(), invoiceHeader.getCustomer().getCountry().getID(), false);
		HashMap<String, TaxGroup> taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(invoiceHeader.getCustomer().getCountry().getID());
		if (taxGroupPerInvoiceLineSubtype != null && !taxGroupPerInvoiceLineSubtype.isEmpty()) {
			String key = invoiceLineType + "*" + invoiceLineSubType;
			taxGroup = taxGroupPerInvoiceLineSubtype.get(key);
		}
		if(taxGroup == null) {
			taxGroup = taxGroups.get(invoiceLineType);
		}
		invLine.setTaxGroup(taxGroup);
	}
	
	/**
	 * Writes the message to the generator's error log with two leading tabs and to the database at
	 * level 2 under the session user's name.
	 */
	protected void logProductWithNoValidSize(Product product, SizeDefinition productSize) {
		String messageForProductsWithNoValidSize = "Product: " + product.getCode() + " has size " + productSize.getCode() + ". This is not a valid size!";
		custInvGen.writeErrorLOG("\t\t" + messageForProductsWithNoValidSize);
		ExceptionHandlerServer.writeMessageToDatabase(2, session.getSysUserProfile().getName(), messageForProductsWithNoValidSize, null, null);
	}
	
	/**
	 * Same two logs as logProductWithNoValidSize; product, size and finishing method must all be
	 * non-null.
	 */
	protected void logProductWithNoValidWearer(Product product, SizeDefinition size, FinishingMethod fm) {
		String messageForProductsWithNoValidWearer = "Wearer doesn't exist for product: " + product.getCode() + "size: " + size.getCode() + "fm: " + fm.getCode() + ". Delivery wash line cannot be created.";
		custInvGen.writeErrorLOG("\t\t" + messageForProductsWithNoValidWearer);
		ExceptionHandlerServer.writeMessageToDatabase(2, session.getSysUserProfile().getName(), messageForProductsWithNoValidWearer, null, null);
	}
	
	/**
	 * Create a not charged invoice line from the data transfer object.
	 *
	 * @param notChargedInvoiceLineInput
	 *        data transfer object that contains the data which will be used to create not charged invoice line
	 * @return new not charged invoice line
	 */
	protected NotChargedInvoiceLine createNotChargedInvoiceLine(
			DTONotChargedInvoiceLineInput notChargedInvoiceLineInput) {
		// Every link ID defaults to -1 when the object is absent. The size comes from the wearer
		// inventory when one is given, otherwise from the PLPC. The product, size and finishing
		// method lookups call getPlpc() directly, so the input's PLPC must be set.
		NotChargedInvoiceLine notChargedInvoiceLine = new NotChargedInvoiceLine();
		notChargedInvoiceLine.setInvoiceLineTypeID(notChargedInvoiceLineInput.getInvoiceLineType());
		notChargedInvoiceLine.setInvoiceLineSubType(notChargedInvoiceLineInput.getInvoiceLineSubType());
		notChargedInvoiceLine.setNoChargeReasonType(notChargedInvoiceLineInput.getNoChargeReason());

		notChargedInvoiceLine.setProductLinkID(Optional.ofNullable(notChargedInvoiceLineInput.getPlpc().getProduct())
				.map(p -> p.getID()).orElse(-1L));

		notChargedInvoiceLine.setSizeDefinitionLinkID(
				Optional.ofNullable(notChargedInvoiceLineInput.getWearerInventory() == null
						? notChargedInvoiceLineInput.getPlpc().getSizeDefinition()
						: notChargedInvoiceLineInput.getWearerInventory().getSizeDefinition()).map(sd -> sd.getID())
						.orElse(-1L));

		notChargedInvoiceLine.setFinishingMethodID(
				Optional.ofNullable(notChargedInvoiceLineInput.getPlpc().getFinishingMethod()).map(fm -> fm.getID())
						.orElse(-1L));

		// The wearer employment link is set only with a wearer inventory; otherwise it keeps
		// whatever NotChargedInvoiceLine starts with.
		if (notChargedInvoiceLineInput.getWearerInventory() != null) {
			notChargedInvoiceLine.setWearerEmploymentLinkID(
					Optional.ofNullable(notChargedInvoiceLineInput.getWearerInventory().getWearerEmployment())
							.map(we -> we.getID()).orElse(-1L));
		}

		notChargedInvoiceLine.setPrice(notChargedInvoiceLineInput.getPrice());
		notChargedInvoiceLine.setBilledQty(notChargedInvoiceLineInput.getBillQuantity());
		notChargedInvoiceLine.setAmount(notChargedInvoiceLineInput.getAmount());

		notChargedInvoiceLine
				.setProductListPerCustomerID(Optional.ofNullable(notChargedInvoiceLineInput.getPlpc())
						.map(pl -> pl.getID()).orElse(-1L));

		return notChargedInvoiceLine;
	}
	
	/**
	 * Returns 7 when any of the customer's special charges has bill assure enabled, otherwise 1,
	 * including for an empty list.
	 */
	protected int getNoChargeReasonForCustomer(InvoiceHeader invoiceHeader) {
        boolean isBillAssureSpecialCharge = invoiceHeader.getCustomer().getAllSpecialCharges().stream().anyMatch(c -> c.isEnableBillAssure());        
        return isBillAssureSpecialCharge ? 7 : 1;
	}

	/**
	 * Lets a caller supply the generator directly instead of relying on the session cache read in
	 * postConstruct.
	 */
	public void setCustInvGen(AbstractCustomerInvoiceGenerator<?> custInvGen) {
		this.custInvGen = custInvGen;
	}
	
	public void setInvoiceEntities(InvoiceEntities invoiceEntities) {
		this.invoiceEntities = invoiceEntities;
	}
	
	/**
	 * Takes the PLPC's current price for the given list type and records it with changesPerWeek 0.
	 */
	protected void createInvoicePriceAuditInfoProduct(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, InvoiceLineProduct invoiceLine, double price, int price_list_type) {
		GenericPrice genericPrice=plpc.getCurrentPrice(price_list_type);
		createInvoicePriceAuditInfoProduct(invoiceHeader,plpc,invoiceLine,genericPrice,price);
	}
	
	protected void createInvoicePriceAuditInfoProduct(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, InvoiceLineProduct invoiceLine, GenericPrice genericPrice, double price) {
		createInvoicePriceAuditInfoProduct(invoiceHeader, plpc, invoiceLine, genericPrice, price,0);
	}
	
	protected void createInvoicePriceAuditInfoProduct(InvoiceHeader invoiceHeader, 
													  ProductListPerCustomer plpc, 
													  InvoiceLineProduct invoiceLine, 
													  GenericPrice genericPrice, double price, int changesPerWeek) {
		// Records the price only with the invoice price audit module. A ServerArchipelException is
		// logged and swallowed, so an audit failure never stops invoice generation.
		try {
			if (settingsAndModules.isModuleInvoicePriceAudit()) {
				invoicePriceMessagingService.createLastProductPriceUsed(invoiceHeader, 
																		plpc, 
																		invoiceLine, 
																		genericPrice, 
																		price, 
																		invoiceEntities, 
																		custInvGen.getInitialCollection(CustomerCollection.LASTPRODUCTPRICEUSED), 
																		custInvGen, 
																		changesPerWeek);
			}
		} catch (ServerArchipelException e) {
			custInvGen.writeErrorLOG("Error calling createInvoicePriceAuditInfoProduct");
			ExceptionHandlerServer.handleWithLogOnly(e, "Error calling createInvoicePriceAuditInfoProduct (changesPerWeek=" + changesPerWeek + ") " + e.getMessage());
		}
	}
	
	/**
	 * Records a special charge price against the last-used special charge collection under the
	 * same module check; failures are only logged.
	 */
	protected void createInvoicePriceAuditInfoSpecialCharge(InvoiceHeader invoiceHeader, InvoiceLineVarious invoiceLineVarious, CustomerSpecialCharge csc, GenericSpecialChargePrice currentPrice, double price) {
		try {
			if (settingsAndModules.isModuleInvoicePriceAudit()) {
				invoicePriceMessagingService.createLastSpecialChargePriceUsed(invoiceHeader, 
																					invoiceLineVarious,
																					csc,
																					currentPrice,
																					price,
																					invoiceEntities, 
																					custInvGen.getInitialCollection(CustomerCollection.LASTSPECIALCHARGEPRICEUSED), 
																					custInvGen);
			}
		} catch (ServerArchipelException e) {
			custInvGen.writeErrorLOG("Error calling createInvoicePriceAuditInfoSpecialCharge");
			ExceptionHandlerServer.handleWithLogOnly(e, "Error calling createInvoicePriceAuditInfoSpecialCharge " + e.getMessage());
		}
	}

	/**
	 * Records a preparation charge price for the reason code under the same module check; failures
	 * are only logged.
	 */
	protected void createInvoicePriceAuditInfoPrepCharge(InvoiceHeader invoiceHeader, ReasonCode reasonCode, double price) {
		try {
			if (settingsAndModules.isModuleInvoicePriceAudit()) {
				invoicePriceMessagingService.createLastPrepChargePriceUsed(invoiceHeader, 
																					reasonCode, price, 
																					invoiceEntities, 
																					custInvGen.getInitialCollection(CustomerCollection.LASTPREPCHARGEPRICEUSED), 
																					custInvGen);
			}
		} catch (ServerArchipelException e) {
			custInvGen.writeErrorLOG("Error calling createInvoicePriceAuditInfoPrepCharge");
			ExceptionHandlerServer.handleWithLogOnly(e, "Error calling createInvoicePriceAuditInfoPrepCharge " + e.getMessage());
		}
	}
	
	/**
	 * Records an emblem price for the template line under the same module check; failures are only
	 * logged.
	 */
	protected void createInvoicePriceAuditInfoEmblem(InvoiceHeader invoiceHeader, EmblemTemplateLine emblemTemplateLine, double price) {
		try {
			if (settingsAndModules.isModuleInvoicePriceAudit()) {
				invoicePriceMessagingService.createLastEmblemPriceUsed(invoiceHeader, 
																				emblemTemplateLine, 
																				price, 
																				invoiceEntities,
																				custInvGen.getInitialCollection(CustomerCollection.LASTEMBLEMPRICEUSED), 
																				custInvGen);
			}
		} catch (ServerArchipelException e) {
			custInvGen.writeErrorLOG("Error calling createInvoicePriceAuditInfoEmblem");
			ExceptionHandlerServer.handleWithLogOnly(e, "Error calling createInvoicePriceAuditInfoEmblem " + e.getMessage());
		}
	}
	
	/**
	 * Records a repair price for the repair type under the same module check; failures are only
	 * logged.
	 */
	protected void createInvoicePriceAuditInfoRepair(InvoiceHeader invoiceHeader, RepairType repairType, GenericRepairPrice genericPrice) {
		try {
			if (settingsAndModules.isModuleInvoicePriceAudit()) {
				
				invoicePriceMessagingService.createLastRepairPriceUsed(invoiceHeader, 
																				repairType, 
																				genericPrice, 
																				invoiceEntities,
																				custInvGen.getInitialCollection(CustomerCollection.LASTREPAIRPRICEUSED), 
																				custInvGen);
			}
		} catch (ServerArchipelException e) {
			custInvGen.writeErrorLOG("Error calling createInvoicePriceAuditInfoRepair");
			ExceptionHandlerServer.handleWithLogOnly(e, "Error calling createInvoicePriceAuditInfoRepair " + e.getMessage());
		}
	}

	/**
	 * Records the line as a last-used customer price under the same module check; failures are
	 * only logged.
	 */
	protected void createInvoicePriceAuditInfoCustomer(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) {
		try {
			if (settingsAndModules.isModuleInvoicePriceAudit()) {
				invoicePriceMessagingService.createLastCustomerPriceUsed(invoiceHeader, 
																				invoiceLine, 
																				invoiceEntities,
																				custInvGen.getInitialCollection(CustomerCollection.LASTCUSTOMERPRICEUSED), 
																				custInvGen);
			}
		} catch (ServerArchipelException e) {
			custInvGen.writeErrorLOG("Error calling createInvoicePriceAuditInfoCustomer ");
			ExceptionHandlerServer.handleWithLogOnly(e, "Error calling createInvoicePriceAuditInfoCustomer " + e.getMessage());
		}
	}
	
	/**
	 * Writes the price list type and ID onto the line's extra info only with the invoice price
	 * audit module; unlike the audit helpers above, nothing is caught here.
	 */
	protected void setInvoiceLineExtraInfoPriceInformation(InvoiceLine invoiceLine, int price_list_type, long price_list_id) {
		if (settingsAndModules.isModuleInvoicePriceAudit()) {
			invoicePriceMessagingService.setInvoiceLineExtraInfoPriceInformation(invoiceLine, price_list_type, price_list_id);
		}
	}
	
	/**
	 * Default audit info uses list type 1 with price list ID -1.
	 */
	protected void addDefaultAuditInvoiceLineExtraInfo(InvoiceLine invLine) {
		setInvoiceLineExtraInfoPriceInformation(invLine, 1, -1L);
	}
}
