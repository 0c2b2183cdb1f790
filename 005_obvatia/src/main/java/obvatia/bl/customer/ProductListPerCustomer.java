/*
 * Holds one product line of a customer: a product with size and finishing method, plus many
 * billing, delivery, charging and budget settings kept in plain accessors. A few fields drive the
 * decision methods at the end: billingMethod, priceUsage, automaticSales, chargeWashesOnlyForCOG,
 * customerRelated, soilWeight, changesPerWeek, rentPriceFrequency and invoiceFreqRelatedRentPrice
 * feed isPriceApplicable, getRentType and shouldInvoice, so changing one changes what is invoiced.
 * Current and full prices and discounts sit in Hashtables keyed by price type, which are created
 * on first write. The delivery checks read deliveryDays, and the setters of customer and
 * customerID keep that pair in step.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.DTOFinishingMethodCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.product.DTOProduct;
import obvatia.dto.product.DTOProductsInService;
import java.sql.Date;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.plant.Employee;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.product.FinishingMethod;
import java.util.Hashtable;
import obvatia.bl.garment.LabelLayout;
import java.util.List;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.product.Product;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.bl.cleanroom.PLPCCleanroomPackInstrCat;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import java.sql.Timestamp;

/**
 * Every constructor ends in the PersistentObject ID constructor. Only the lean constructor near
 * the end fills settings, and only it sets the inherited system user ID and timestamp.
 */
public class ProductListPerCustomer extends PersistentObject implements IPriceParent {

	/**
	 * -1 is the same ID that copyPLPC gives a copy meant to be stored as a new line.
	 */
	public ProductListPerCustomer() {
		this(-1);
	}

	public ProductListPerCustomer(long id) {
		super(id);
	}

	/**
	 * Read as a code by the decision methods below. 3 and 4 are the only codes isCOGEnabled
	 * accepts, 3 hands the wash-or-rent choice to priceUsage, and only 1 passes
	 * shouldBeCheckedForAllowDelVarWithoutRQA. A code such as 2 gets a rent price always and a
	 * wash price only through the COG route, unless automaticSales is set.
	 */
	private int billingMethod;
	private PLPCBM6 plpcBM6;
	/**
	 * The DTO fields (dtoProduct, dtoSizeDefinition, dtoFinMethod, dtoSalesPerson, dtoCustomer and
	 * the others) are separate from the object references on the same subject, such as product,
	 * sizeDefinition or customer. No setter updates one from the other, unlike the customer and
	 * customerID pair.
	 */
	private DTOProduct dtoProduct;
	private DTOCodeDesc dtoSizeDefinition;
	private DTOFinishingMethodCodeDesc dtoFinMethod;
	/**
	 * Bounds of the window tested by isActive. A null bound leaves that side open, so a line with
	 * both bounds null is active on every non-null date.
	 */
	private Date dateActive;
	private Date dateInactive;
	private boolean codeUniquely;
	/**
	 * A value above 0 lets shouldInvoice put the line on wash invoices (line type 2) whenever the
	 * caller reports heavy soil, bypassing the billing-method checks. automaticSales is still
	 * honoured; at 0 the heavy-soil route is closed.
	 */
	private double soilWeight;
	private boolean onSiteInventoryCount;
	/**
	 * Checked first in getRentType, so it wins over rentPriceFrequency,
	 * invoiceFreqRelatedRentPrice and priceUsage. It also makes
	 * shouldBeCheckedForAllowDelVarWithoutRQA false.
	 */
	private boolean changesPerWeek;
	private boolean rentPriceFrequency;
	/**
	 * A float, but the lean constructor takes this value as an int. Values loaded that way
	 * therefore have no fraction, while setPercentageAfterDepreciation accepts one.
	 */
	private float percentageAfterDepreciation;
	private boolean cleanCount;
	private int soilCountMethod;
	private boolean soilBasedDelivery;
	private int srcMethod;
	private float srcPercentageSoilCount;
	private float srcPercentageInventory;
	private int srcQuantity;
	private int srcFrequency;
	private String inventoryMinDelivery;
	private boolean chargeOverUse;
	private double minimumTurnAround;
	private int minimumQuantity;
	private int qtyFreeOfCharge;
	private boolean chargeStockRoomInventory;
	private String customCode;
	private String customDescription;
	private int customBundleSize;
	/**
	 * Code 7 is the only code isReturnMerchandiseForDeeDeliveryScheme accepts. That static method
	 * takes the code as an argument and does not read this field.
	 */
	private int delayedEvenExchange;
	private GainLostReason gainReason;
	private GainLostReason lostReason;
	private Competitor lostTo;
	private Competitor gainedFrom;
	private DTOCodeDesc dtoResidualValueScheme;
	private int inventoryBillingType;
	private DTOCodeDesc dtoEmblemTemplate;
	private WashingProcess washProcess;
	/**
	 * When true, the line is invoiced only on sales lines (line type 5). isPriceApplicable refuses
	 * wash and rent prices, and shouldInvoice refuses replacement lines and the heavy-soil wash
	 * route.
	 */
	private boolean automaticSales;
	/**
	 * When set, shouldInvoice puts the line on rent invoices only if the caller passes
	 * hasRelatedLoanBilling. Both shorter shouldInvoice overloads pass false, so they never
	 * invoice rent for such a line.
	 */
	private boolean customerRelated;
	private boolean autoReplAfterLifeTime;
	private SeasonType seasonType;
	private int specificPutUpType;
	private int inventoryInCirc;
	private boolean straightEvenExchange;
	private FinishingCode finishingCode;
	private DTONumber dtoSalesPerson;
	private int maxWashes;
	private TreatmentCheckScheme treatmentCheckScheme;
	private int fixedQuantity;
	private int numberWashesSpecialTreatment;
	private String remark;
	private String location;
	private int priceUsage;
	private int totalInCirculation;
	private int totalInCirculationCharged;
	private int allowReturnToStock;
	private StockRoom defaultStockroom;
	/**
	 * Third in the order of getRentType. Neither constructor sets it, so it changes only through
	 * setInvoiceFreqRelatedRentPrice or through an inherited copy.
	 */
	private boolean invoiceFreqRelatedRentPrice;
	/**
	 * An int used as a flag: isPriceApplicable and isCOGEnabled only compare it with 0, so any
	 * nonzero value, 1 or -5 alike, counts as on.
	 */
	private int chargeWashesOnlyForCOG;
	private ArrayList allWashCurrentPrices;
	private ArrayList allChangePerWeekCurrentPrices;
	private boolean chargeRentOnStock;
	private double rentOnStockChargePercentage;
	private boolean depositStockAllowed;
	private String depositStockLocation;
	private double depositStockChargePercentage;
	private int srcChargeRent;
	/**
	 * Boxed, so it can hold null, which an int field could not. Callers that unbox the getter's
	 * result into an int throw a NullPointerException when it is null.
	 */
	private Integer specificFillPercentage;
	private DTONumber dtoSalesEmployee2;
	private int imageCare;
	private ProductConversion productConversion;
	private LabelLayout deliveryLabelLayout;
	private CustomerCostSpecification customerCostSpecification;
	private int chargeServiceCosts;
	private int chargeServiceCostsFor;
	private WeighingCategory specificWeighingCategory;
	private int costPriceInclWashSalesPrice;
	private int costPriceInclRentPrice;
	private int costPriceInclWeightPrice;
	private int costPriceInclCostReportPrice;
	private CustomerCostReportPrice actualCostReportPrice;
	private double internalCalcPercentageLog;
	private double internalCalcPercentageCog;
	private long eanNumber;
	private long nanNumber;
	private int wearerGarmentsBudgetValue;
	private boolean invoicePeriodClosed;
	private boolean productActive;
	private boolean finishingMethodActive;
	private int onSiteInventory;
	private Product product;
	private int outstandingLoan;
	private long minimumTurnAroundValue;
	private double weeklyCharge;
	private int chargeRentNoReturnPoolAfterWeeks;
	private boolean allowModificationsForSales;
	private boolean allowModificationsForRent;
	private int budgetUsage;
	private CustomerBudgetDefinition customerBudegetDef;
	private int allowSales;
	private boolean notChargeOutstandingLoans;
	private int chargeWashesPack;
	private BusinessUnit rentBusinessUnit;
	private float srcPercentageBilledQty;
	private int selfPayment;
	private boolean commissionPayable;
	private Date commissionEndDate;
	private Supplier defaultSupplier;
	private boolean budgetRelevant;
	private int resetRvUponReissue;
	private CustomerReissuePrice actualCustomerReissuePrice;
	private int endRentDateMethod;
	private int seasonalRent;
	private ContractPurchaseOrder contractPurchaseOrder;
	private ContractPurchaseOrderLine contractPurchaseOrderLine;
	private boolean showFOCRentOnInvoice;
	private int allowPreWash;
	private boolean gdImportRelevant;
	private boolean minResidualValueAmount;
	private CustomerBudgetDefinition rentCustBudgetDefinition;
	private CustomerBudgetDefinition salesCustBudgetDefinition;
	private String contractCode;
	private boolean brandless;
	private float srcPercentageDeliveredQty;
	private int bm1rentcpwmax;
	private int nominalCircInv;
	private int chargeableCircInv;
	private int freeOfChargeCircInv;
	private int minQtyToDeliver;
	private int maxQtyToDeliver;
	private int serviceQty;
	private Date contractCustomerStartDate;
	private Date contractCustomerEndDate;
	/**
	 * customer and customerID form a pair that setCustomer and setCustomerID keep in step. The
	 * lean constructor sets only customerID and leaves customer null.
	 */
	private Customer customer;
	private long customerID;
	private DTOCustomer dtoCustomer;
	private DTOProductsInService dtoProductsInService;
	private String routeNumber;
	private String routeDesc;
	private String depotCode;
	private String depotDesc;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private ResidualValueScheme residualValueScheme;
	private int minFrequency;
	private boolean deliverReplaceQty;
	private EmblemTemplate emblemTemplate;
	private boolean chargeRentInactiveSeason;
	private int quantityReturned;
	private int freeQtyFrequency;
	private Employee salesPerson;
	private boolean returnStockAllowed;
	private DeliveryScheme deeDeliveryScheme;
	private boolean allowToReplace;
	private boolean chargeResValueNewOnly;
	private boolean uniqueLocation;
	private boolean autoReplacementDifference;
	private boolean invWashBasedOnSoil;
	private Employee salesEmployee2;
	private boolean orderViaWeb;
	private boolean fixedStockRoom;
	private int raggedItemAction;
	private String shortCountCode;
	private int deeDeliveryFrequency;
	private int chargeExcess;
	/**
	 * Boxed like specificFillPercentage, so null is a possible value and unboxing it throws.
	 */
	private Integer noOfWashesNoCheckPoint;
	private int chargeLossUniquePoolDays;
	private int confirmProductOnPda;
	private int autoSoil;
	private double autoSoilPercentage;
	private boolean chargeLossForPool;
	private QualityGrade defaultQualityGrade;
	private LabelLayout codeLabelLayout;
	private LabelLayout nameLabelLayout;
	private boolean freeCleanChange;
	private ResidualValueScheme depreciationLossScheme;
	private int chargeRentNotReturned;
	private boolean bm1FixedWearers;
	private boolean sterilisationRequired;
	private TreatmentsPerSubcontractor treatmentPerSubcontractor;
	private int maxNumberOfRepairs;
	private boolean printRemarkOnInvoice;
	private int useChippingRateDEE;
	private int useChippingRateExchangeCart;
	private int clientFilterStandardProductFm;
	private int suppressOnPackingReports;
	private String sortAddress;
	private Date dateUtilCorrection;
	/**
	 * Stored apart from processingBU: setProcessingBU does not change processBU_ID and
	 * setProcessBU_ID does not change processingBU.
	 */
	private long processBU_ID;
	private double lossChargePercentage;
	private double srChargePercentage;
	private boolean theOnlyActiveRowWithThisProdSize;
	private boolean gdWithConditions;
	/**
	 * Read by hasDeliveryDay and by the first-billing and last-delivery checks. A null list means
	 * the line has no billing or delivery day at all, and null entries inside the list are
	 * skipped.
	 */
	private List<DeliveryDay> deliveryDays;
	/**
	 * The same flag also lives on PLPCExtraInfo, reached through plpcExtraInfo. No code in this
	 * class copies one to the other, so the two values can differ.
	 */
	private boolean galaxieIncInLossPoolWs;
	private int activeStockLocation;
	/**
	 * Unlike the three lists below, this starts null, so getAllSalesPrices returns null until
	 * setAllSalesPrices is called.
	 */
	private List allSalesPrices;
	/**
	 * These three start as empty lists and have no setters. Their getters return the stored lists
	 * themselves, so callers fill them by adding to the returned list.
	 */
	private List allPlpcServiceCostsPrices = new ArrayList<>();
	private List allCustomerReissuePrices = new ArrayList<>();
	private List allCustomerCostReportPrices = new ArrayList<>();
	private List<AutoSoilQuantity> autoSoilQuantityLines;
	private List<PLPCDistribPointNoBudget> allPLPCDistribPointNoBudget;
	private List<PlpcFixedWearers> allPlpcFixedWearers;
	private PLPCBudgetProtection plpcBudgetProtection;
	private MyDummyGroup dummyGroup;
	private List<PLPCCleanroomPackInstrCat> cleanroomPackCategoriesPerPLPC;
	private Date addFlagStartDate;
	private boolean createPackingNote;
	private ProductListPerDistributionPoint lastPLPDP;
	private BusinessUnit processingBU;
	private boolean reactivate;
	/**
	 * Keyed by price type. Null until setCurrentPrice or setCurrPrices stores a map; the per-type
	 * getters read a null map as having no entry.
	 */
	private Hashtable<Integer, GenericPrice> currPrices;
	/**
	 * Full per-type lists of prices and discounts. They follow the same lazy creation as the
	 * current maps, and copyPLPC leaves them null on a copy.
	 */
	private Hashtable<Integer, List<GenericPrice>> allPrices;
	private Hashtable<Integer, List<GenericDiscount>> allDiscounts;
	private Hashtable<Integer, GenericDiscount> currDiscounts;
	private boolean logEnabled;
	private String descriptionChargeWashesOnlyForCOG;
	private int minQuantityToInvoice;
	private boolean dummy;
	private PLPCExtraInfo plpcExtraInfo;
	private List onSiteInventoryAdjustmentLines;

	public int getBillingMethod() {
		return billingMethod;
	}

	/**
	 * Changing the code at once changes the results of isPriceApplicable, isCOGEnabled,
	 * shouldInvoice and shouldBeCheckedForAllowDelVarWithoutRQA for this line.
	 */
	public void setBillingMethod(int billingMethod) {
		this.billingMethod = billingMethod;
	}

	public PLPCBM6 getPlpcBM6() {
		return plpcBM6;
	}

	public void setPlpcBM6(PLPCBM6 plpcBM6) {
		this.plpcBM6 = plpcBM6;
	}

	public DTOProduct getDTOProduct() {
		return dtoProduct;
	}

	public void setDTOProduct(DTOProduct dtoProduct) {
		this.dtoProduct = dtoProduct;
	}

	public DTOCodeDesc getDTOSizeDefinition() {
		return dtoSizeDefinition;
	}

	public void setDTOSizeDefinition(DTOCodeDesc dtoSizeDefinition) {
		this.dtoSizeDefinition = dtoSizeDefinition;
	}

	public DTOFinishingMethodCodeDesc getDTOFinMethod() {
		return dtoFinMethod;
	}

	public void setDTOFinMethod(DTOFinishingMethodCodeDesc dtoFinMethod) {
		this.dtoFinMethod = dtoFinMethod;
	}

	public Date getDateActive() {
		return dateActive;
	}

	/**
	 * Nothing checks the order of the two bounds. If dateActive is after dateInactive, for example
	 * day 20 and day 10, no date can satisfy both tests and isActive returns false for every date.
	 */
	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public double getSoilWeight() {
		return soilWeight;
	}

	public void setSoilWeight(double soilWeight) {
		this.soilWeight = soilWeight;
	}

	public boolean isOnSiteInventoryCount() {
		return onSiteInventoryCount;
	}

	public void setOnSiteInventoryCount(boolean onSiteInventoryCount) {
		this.onSiteInventoryCount = onSiteInventoryCount;
	}

	public boolean isChangesPerWeek() {
		return changesPerWeek;
	}

	/**
	 * Setting this to true makes getRentType return 2 whatever rentPriceFrequency or priceUsage
	 * hold, and takes the line out of shouldBeCheckedForAllowDelVarWithoutRQA.
	 */
	public void setChangesPerWeek(boolean changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public boolean isRentPriceFrequency() {
		return rentPriceFrequency;
	}

	public void setRentPriceFrequency(boolean rentPriceFrequency) {
		this.rentPriceFrequency = rentPriceFrequency;
	}

	public float getPercentageAfterDepreciation() {
		return percentageAfterDepreciation;
	}

	public void setPercentageAfterDepreciation(float percentageAfterDepreciation) {
		this.percentageAfterDepreciation = percentageAfterDepreciation;
	}

	public boolean isCleanCount() {
		return cleanCount;
	}

	public void setCleanCount(boolean cleanCount) {
		this.cleanCount = cleanCount;
	}

	public int getSoilCountMethod() {
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod) {
		this.soilCountMethod = soilCountMethod;
	}

	public boolean isSoilBasedDelivery() {
		return soilBasedDelivery;
	}

	public void setSoilBasedDelivery(boolean soilBasedDelivery) {
		this.soilBasedDelivery = soilBasedDelivery;
	}

	public int getSrcMethod() {
		return srcMethod;
	}

	public void setSrcMethod(int srcMethod) {
		this.srcMethod = srcMethod;
	}

	public float getSrcPercentageSoilCount() {
		return srcPercentageSoilCount;
	}

	public void setSrcPercentageSoilCount(float srcPercentageSoilCount) {
		this.srcPercentageSoilCount = srcPercentageSoilCount;
	}

	public float getSrcPercentageInventory() {
		return srcPercentageInventory;
	}

	public void setSrcPercentageInventory(float srcPercentageInventory) {
		this.srcPercentageInventory = srcPercentageInventory;
	}

	public int getSrcQuantity() {
		return srcQuantity;
	}

	public void setSrcQuantity(int srcQuantity) {
		this.srcQuantity = srcQuantity;
	}

	public int getSrcFrequency() {
		return srcFrequency;
	}

	public void setSrcFrequency(int srcFrequency) {
		this.srcFrequency = srcFrequency;
	}

	public String getInventoryMinDelivery() {
		return inventoryMinDelivery;
	}

	public void setInventoryMinDelivery(String inventoryMinDelivery) {
		this.inventoryMinDelivery = inventoryMinDelivery;
	}

	public boolean isChargeOverUse() {
		return chargeOverUse;
	}

	public void setChargeOverUse(boolean chargeOverUse) {
		this.chargeOverUse = chargeOverUse;
	}

	public double getMinimumTurnAround() {
		return minimumTurnAround;
	}

	public void setMinimumTurnAround(double minimumTurnAround) {
		this.minimumTurnAround = minimumTurnAround;
	}

	public int getMinimumQuantity() {
		return minimumQuantity;
	}

	public void setMinimumQuantity(int minimumQuantity) {
		this.minimumQuantity = minimumQuantity;
	}

	public int getQtyFreeOfCharge() {
		return qtyFreeOfCharge;
	}

	public void setQtyFreeOfCharge(int qtyFreeOfCharge) {
		this.qtyFreeOfCharge = qtyFreeOfCharge;
	}

	public boolean isChargeStockRoomInventory() {
		return chargeStockRoomInventory;
	}

	public void setChargeStockRoomInventory(boolean chargeStockRoomInventory) {
		this.chargeStockRoomInventory = chargeStockRoomInventory;
	}

	public String getCustomCode() {
		return customCode;
	}

	public void setCustomCode(String customCode) {
		this.customCode = customCode;
	}

	public String getCustomDescription() {
		return customDescription;
	}

	public void setCustomDescription(String customDescription) {
		this.customDescription = customDescription;
	}

	public int getCustomBundleSize() {
		return customBundleSize;
	}

	public void setCustomBundleSize(int customBundleSize) {
		this.customBundleSize = customBundleSize;
	}

	public int getDelayedEvenExchange() {
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange) {
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public GainLostReason getGainReason() {
		return gainReason;
	}

	public void setGainReason(GainLostReason gainReason) {
		this.gainReason = gainReason;
	}

	public GainLostReason getLostReason() {
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason) {
		this.lostReason = lostReason;
	}

	public Competitor getLostTo() {
		return lostTo;
	}

	public void setLostTo(Competitor lostTo) {
		this.lostTo = lostTo;
	}

	public Competitor getGainedFrom() {
		return gainedFrom;
	}

	public void setGainedFrom(Competitor gainedFrom) {
		this.gainedFrom = gainedFrom;
	}

	public DTOCodeDesc getDTOResidualValueScheme() {
		return dtoResidualValueScheme;
	}

	public void setDTOResidualValueScheme(DTOCodeDesc dtoResidualValueScheme) {
		this.dtoResidualValueScheme = dtoResidualValueScheme;
	}

	public int getInventoryBillingType() {
		return inventoryBillingType;
	}

	public void setInventoryBillingType(int inventoryBillingType) {
		this.inventoryBillingType = inventoryBillingType;
	}

	public DTOCodeDesc getDTOEmblemTemplate() {
		return dtoEmblemTemplate;
	}

	public void setDTOEmblemTemplate(DTOCodeDesc dtoEmblemTemplate) {
		this.dtoEmblemTemplate = dtoEmblemTemplate;
	}

	public WashingProcess getWashProcess() {
		return washProcess;
	}

	public void setWashProcess(WashingProcess washProcess) {
		this.washProcess = washProcess;
	}

	public boolean isAutomaticSales() {
		return automaticSales;
	}

	public void setAutomaticSales(boolean automaticSales) {
		this.automaticSales = automaticSales;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated) {
		this.customerRelated = customerRelated;
	}

	public boolean isAutoReplAfterLifeTime() {
		return autoReplAfterLifeTime;
	}

	public void setAutoReplAfterLifeTime(boolean autoReplAfterLifeTime) {
		this.autoReplAfterLifeTime = autoReplAfterLifeTime;
	}

	public SeasonType getSeasonType() {
		return seasonType;
	}

	public void setSeasonType(SeasonType seasonType) {
		this.seasonType = seasonType;
	}

	public int getSpecificPutUpType() {
		return specificPutUpType;
	}

	public void setSpecificPutUpType(int specificPutUpType) {
		this.specificPutUpType = specificPutUpType;
	}

	public int getInventoryInCirc() {
		return inventoryInCirc;
	}

	public void setInventoryInCirc(int inventoryInCirc) {
		this.inventoryInCirc = inventoryInCirc;
	}

	public boolean isStraightEvenExchange() {
		return straightEvenExchange;
	}

	public void setStraightEvenExchange(boolean straightEvenExchange) {
		this.straightEvenExchange = straightEvenExchange;
	}

	public FinishingCode getFinishingCode() {
		return finishingCode;
	}

	public void setFinishingCode(FinishingCode finishingCode) {
		this.finishingCode = finishingCode;
	}

	public DTONumber getDTOSalesPerson() {
		return dtoSalesPerson;
	}

	public void setDTOSalesPerson(DTONumber dtoSalesPerson) {
		this.dtoSalesPerson = dtoSalesPerson;
	}

	public int getMaxWashes() {
		return maxWashes;
	}

	public void setMaxWashes(int maxWashes) {
		this.maxWashes = maxWashes;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme() {
		return treatmentCheckScheme;
	}

	public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme) {
		this.treatmentCheckScheme = treatmentCheckScheme;
	}

	public int getFixedQuantity() {
		return fixedQuantity;
	}

	public void setFixedQuantity(int fixedQuantity) {
		this.fixedQuantity = fixedQuantity;
	}

	public int getNumberWashesSpecialTreatment() {
		return numberWashesSpecialTreatment;
	}

	public void setNumberWashesSpecialTreatment(int numberWashesSpecialTreatment) {
		this.numberWashesSpecialTreatment = numberWashesSpecialTreatment;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getPriceUsage() {
		return priceUsage;
	}

	/**
	 * Takes effect in getRentType for every billing method, but in isPriceApplicable only while
	 * billingMethod is 3.
	 */
	public void setPriceUsage(int priceUsage) {
		this.priceUsage = priceUsage;
	}

	public int getTotalInCirculation() {
		return totalInCirculation;
	}

	public void setTotalInCirculation(int totalInCirculation) {
		this.totalInCirculation = totalInCirculation;
	}

	public int getTotalInCirculationCharged() {
		return totalInCirculationCharged;
	}

	public void setTotalInCirculationCharged(int totalInCirculationCharged) {
		this.totalInCirculationCharged = totalInCirculationCharged;
	}

	public int getAllowReturnToStock() {
		return allowReturnToStock;
	}

	public void setAllowReturnToStock(int allowReturnToStock) {
		this.allowReturnToStock = allowReturnToStock;
	}

	public StockRoom getDefaultStockroom() {
		return defaultStockroom;
	}

	public void setDefaultStockroom(StockRoom defaultStockroom) {
		this.defaultStockroom = defaultStockroom;
	}

	public boolean isInvoiceFreqRelatedRentPrice() {
		return invoiceFreqRelatedRentPrice;
	}

	public void setInvoiceFreqRelatedRentPrice(boolean invoiceFreqRelatedRentPrice) {
		this.invoiceFreqRelatedRentPrice = invoiceFreqRelatedRentPrice;
	}

	public int getChargeWashesOnlyForCOG() {
		return chargeWashesOnlyForCOG;
	}

	public void setChargeWashesOnlyForCOG(int chargeWashesOnlyForCOG) {
		this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
	}

	public ArrayList getAllWashCurrentPrices() {
		return allWashCurrentPrices;
	}

	public void setAllWashCurrentPrices(ArrayList allWashCurrentPrices) {
		this.allWashCurrentPrices = allWashCurrentPrices;
	}

	public ArrayList getAllChangePerWeekCurrentPrices() {
		return allChangePerWeekCurrentPrices;
	}

	public void setAllChangePerWeekCurrentPrices(ArrayList allChangePerWeekCurrentPrices) {
		this.allChangePerWeekCurrentPrices = allChangePerWeekCurrentPrices;
	}

	public boolean isChargeRentOnStock() {
		return chargeRentOnStock;
	}

	public void setChargeRentOnStock(boolean chargeRentOnStock) {
		this.chargeRentOnStock = chargeRentOnStock;
	}

	public double getRentOnStockChargePercentage() {
		return rentOnStockChargePercentage;
	}

	public void setRentOnStockChargePercentage(double rentOnStockChargePercentage) {
		this.rentOnStockChargePercentage = rentOnStockChargePercentage;
	}

	public boolean isDepositStockAllowed() {
		return depositStockAllowed;
	}

	public void setDepositStockAllowed(boolean depositStockAllowed) {
		this.depositStockAllowed = depositStockAllowed;
	}

	public String getDepositStockLocation() {
		return depositStockLocation;
	}

	public void setDepositStockLocation(String depositStockLocation) {
		this.depositStockLocation = depositStockLocation;
	}

	public double getDepositStockChargePercentage() {
		return depositStockChargePercentage;
	}

	public void setDepositStockChargePercentage(double depositStockChargePercentage) {
		this.depositStockChargePercentage = depositStockChargePercentage;
	}

	public int getSrcChargeRent() {
		return srcChargeRent;
	}

	public void setSrcChargeRent(int srcChargeRent) {
		this.srcChargeRent = srcChargeRent;
	}

	public Integer getSpecificFillPercentage() {
		return specificFillPercentage;
	}

	public void setSpecificFillPercentage(Integer specificFillPercentage) {
		this.specificFillPercentage = specificFillPercentage;
	}

	public DTONumber getDTOSalesEmployee2() {
		return dtoSalesEmployee2;
	}

	public void setDTOSalesEmployee2(DTONumber dtoSalesEmployee2) {
		this.dtoSalesEmployee2 = dtoSalesEmployee2;
	}

	public int getImageCare() {
		return imageCare;
	}

	public void setImageCare(int imageCare) {
		this.imageCare = imageCare;
	}

	public ProductConversion getProductConversion() {
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion) {
		this.productConversion = productConversion;
	}

	public LabelLayout getDeliveryLabelLayout() {
		return deliveryLabelLayout;
	}

	public void setDeliveryLabelLayout(LabelLayout deliveryLabelLayout) {
		this.deliveryLabelLayout = deliveryLabelLayout;
	}

	public CustomerCostSpecification getCustomerCostSpecification() {
		return customerCostSpecification;
	}

	public void setCustomerCostSpecification(CustomerCostSpecification customerCostSpecification) {
		this.customerCostSpecification = customerCostSpecification;
	}

	public int getChargeServiceCosts() {
		return chargeServiceCosts;
	}

	public void setChargeServiceCosts(int chargeServiceCosts) {
		this.chargeServiceCosts = chargeServiceCosts;
	}

	public int getChargeServiceCostsFor() {
		return chargeServiceCostsFor;
	}

	public void setChargeServiceCostsFor(int chargeServiceCostsFor) {
		this.chargeServiceCostsFor = chargeServiceCostsFor;
	}

	public WeighingCategory getSpecificWeighingCategory() {
		return specificWeighingCategory;
	}

	public void setSpecificWeighingCategory(WeighingCategory specificWeighingCategory) {
		this.specificWeighingCategory = specificWeighingCategory;
	}

	public int getCostPriceInclWashSalesPrice() {
		return costPriceInclWashSalesPrice;
	}

	public void setCostPriceInclWashSalesPrice(int costPriceInclWashSalesPrice) {
		this.costPriceInclWashSalesPrice = costPriceInclWashSalesPrice;
	}

	public int getCostPriceInclRentPrice() {
		return costPriceInclRentPrice;
	}

	public void setCostPriceInclRentPrice(int costPriceInclRentPrice) {
		this.costPriceInclRentPrice = costPriceInclRentPrice;
	}

	public int getCostPriceInclWeightPrice() {
		return costPriceInclWeightPrice;
	}

	public void setCostPriceInclWeightPrice(int costPriceInclWeightPrice) {
		this.costPriceInclWeightPrice = costPriceInclWeightPrice;
	}

	public int getCostPriceInclCostReportPrice() {
		return costPriceInclCostReportPrice;
	}

	public void setCostPriceInclCostReportPrice(int costPriceInclCostReportPrice) {
		this.costPriceInclCostReportPrice = costPriceInclCostReportPrice;
	}

	public CustomerCostReportPrice getActualCostReportPrice() {
		return actualCostReportPrice;
	}

	public void setActualCostReportPrice(CustomerCostReportPrice actualCostReportPrice) {
		this.actualCostReportPrice = actualCostReportPrice;
	}

	public double getInternalCalcPercentageLog() {
		return internalCalcPercentageLog;
	}

	public void setInternalCalcPercentageLog(double internalCalcPercentageLog) {
		this.internalCalcPercentageLog = internalCalcPercentageLog;
	}

	public double getInternalCalcPercentageCog() {
		return internalCalcPercentageCog;
	}

	public void setInternalCalcPercentageCog(double internalCalcPercentageCog) {
		this.internalCalcPercentageCog = internalCalcPercentageCog;
	}

	public long getEANNumber() {
		return eanNumber;
	}

	public void setEANNumber(long eanNumber) {
		this.eanNumber = eanNumber;
	}

	public long getNANNumber() {
		return nanNumber;
	}

	public void setNANNumber(long nanNumber) {
		this.nanNumber = nanNumber;
	}

	public int getWearerGarmentsBudgetValue() {
		return wearerGarmentsBudgetValue;
	}

	public void setWearerGarmentsBudgetValue(int wearerGarmentsBudgetValue) {
		this.wearerGarmentsBudgetValue = wearerGarmentsBudgetValue;
	}

	public boolean isInvoicePeriodClosed() {
		return invoicePeriodClosed;
	}

	public void setInvoicePeriodClosed(boolean invoicePeriodClosed) {
		this.invoicePeriodClosed = invoicePeriodClosed;
	}

	public boolean isProductActive() {
		return productActive;
	}

	public void setProductActive(boolean productActive) {
		this.productActive = productActive;
	}

	public boolean isFinishingMethodActive() {
		return finishingMethodActive;
	}

	public void setFinishingMethodActive(boolean finishingMethodActive) {
		this.finishingMethodActive = finishingMethodActive;
	}

	public int getOnSiteInventory() {
		return onSiteInventory;
	}

	public void setOnSiteInventory(int onSiteInventory) {
		this.onSiteInventory = onSiteInventory;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getOutstandingLoan() {
		return outstandingLoan;
	}

	public void setOutstandingLoan(int outstandingLoan) {
		this.outstandingLoan = outstandingLoan;
	}

	public long getMinimumTurnAroundValue() {
		return minimumTurnAroundValue;
	}

	public void setMinimumTurnAroundValue(long minimumTurnAroundValue) {
		this.minimumTurnAroundValue = minimumTurnAroundValue;
	}

	public double getWeeklyCharge() {
		return weeklyCharge;
	}

	public void setWeeklyCharge(double weeklyCharge) {
		this.weeklyCharge = weeklyCharge;
	}

	public int getChargeRentNoReturnPoolAfterWeeks() {
		return chargeRentNoReturnPoolAfterWeeks;
	}

	public void setChargeRentNoReturnPoolAfterWeeks(int chargeRentNoReturnPoolAfterWeeks) {
		this.chargeRentNoReturnPoolAfterWeeks = chargeRentNoReturnPoolAfterWeeks;
	}

	public boolean isAllowModificationsForSales() {
		return allowModificationsForSales;
	}

	public void setAllowModificationsForSales(boolean allowModificationsForSales) {
		this.allowModificationsForSales = allowModificationsForSales;
	}

	public boolean isAllowModificationsForRent() {
		return allowModificationsForRent;
	}

	public void setAllowModificationsForRent(boolean allowModificationsForRent) {
		this.allowModificationsForRent = allowModificationsForRent;
	}

	public int getBudgetUsage() {
		return budgetUsage;
	}

	public void setBudgetUsage(int budgetUsage) {
		this.budgetUsage = budgetUsage;
	}

	public CustomerBudgetDefinition getCustomerBudegetDef() {
		return customerBudegetDef;
	}

	public void setCustomerBudegetDef(CustomerBudgetDefinition customerBudegetDef) {
		this.customerBudegetDef = customerBudegetDef;
	}

	public int getAllowSales() {
		return allowSales;
	}

	public void setAllowSales(int allowSales) {
		this.allowSales = allowSales;
	}

	public boolean isNotChargeOutstandingLoans() {
		return notChargeOutstandingLoans;
	}

	public void setNotChargeOutstandingLoans(boolean notChargeOutstandingLoans) {
		this.notChargeOutstandingLoans = notChargeOutstandingLoans;
	}

	public int getChargeWashesPack() {
		return chargeWashesPack;
	}

	public void setChargeWashesPack(int chargeWashesPack) {
		this.chargeWashesPack = chargeWashesPack;
	}

	public BusinessUnit getRentBusinessUnit() {
		return rentBusinessUnit;
	}

	public void setRentBusinessUnit(BusinessUnit rentBusinessUnit) {
		this.rentBusinessUnit = rentBusinessUnit;
	}

	public float getSrcPercentageBilledQty() {
		return srcPercentageBilledQty;
	}

	public void setSrcPercentageBilledQty(float srcPercentageBilledQty) {
		this.srcPercentageBilledQty = srcPercentageBilledQty;
	}

	public int getSelfPayment() {
		return selfPayment;
	}

	public void setSelfPayment(int selfPayment) {
		this.selfPayment = selfPayment;
	}

	public boolean isCommissionPayable() {
		return commissionPayable;
	}

	public void setCommissionPayable(boolean commissionPayable) {
		this.commissionPayable = commissionPayable;
	}

	public Date getCommissionEndDate() {
		return commissionEndDate;
	}

	public void setCommissionEndDate(Date commissionEndDate) {
		this.commissionEndDate = commissionEndDate;
	}

	public Supplier getDefaultSupplier() {
		return defaultSupplier;
	}

	public void setDefaultSupplier(Supplier defaultSupplier) {
		this.defaultSupplier = defaultSupplier;
	}

	public boolean isBudgetRelevant() {
		return budgetRelevant;
	}

	public void setBudgetRelevant(boolean budgetRelevant) {
		this.budgetRelevant = budgetRelevant;
	}

	public int getResetRvUponReissue() {
		return resetRvUponReissue;
	}

	public void setResetRvUponReissue(int resetRvUponReissue) {
		this.resetRvUponReissue = resetRvUponReissue;
	}

	public CustomerReissuePrice getActualCustomerReissuePrice() {
		return actualCustomerReissuePrice;
	}

	public void setActualCustomerReissuePrice(CustomerReissuePrice actualCustomerReissuePrice) {
		this.actualCustomerReissuePrice = actualCustomerReissuePrice;
	}

	public int getEndRentDateMethod() {
		return endRentDateMethod;
	}

	public void setEndRentDateMethod(int endRentDateMethod) {
		this.endRentDateMethod = endRentDateMethod;
	}

	public int getSeasonalRent() {
		return seasonalRent;
	}

	public void setSeasonalRent(int seasonalRent) {
		this.seasonalRent = seasonalRent;
	}

	public ContractPurchaseOrder getContractPurchaseOrder() {
		return contractPurchaseOrder;
	}

	public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder) {
		this.contractPurchaseOrder = contractPurchaseOrder;
	}

	public ContractPurchaseOrderLine getContractPurchaseOrderLine() {
		return contractPurchaseOrderLine;
	}

	public void setContractPurchaseOrderLine(ContractPurchaseOrderLine contractPurchaseOrderLine) {
		this.contractPurchaseOrderLine = contractPurchaseOrderLine;
	}

	public boolean isShowFOCRentOnInvoice() {
		return showFOCRentOnInvoice;
	}

	public void setShowFOCRentOnInvoice(boolean showFOCRentOnInvoice) {
		this.showFOCRentOnInvoice = showFOCRentOnInvoice;
	}

	public int getAllowPreWash() {
		return allowPreWash;
	}

	public void setAllowPreWash(int allowPreWash) {
		this.allowPreWash = allowPreWash;
	}

	public boolean isGdImportRelevant() {
		return gdImportRelevant;
	}

	public void setGdImportRelevant(boolean gdImportRelevant) {
		this.gdImportRelevant = gdImportRelevant;
	}

	public boolean isMinResidualValueAmount() {
		return minResidualValueAmount;
	}

	public void setMinResidualValueAmount(boolean minResidualValueAmount) {
		this.minResidualValueAmount = minResidualValueAmount;
	}

	public CustomerBudgetDefinition getRentCustBudgetDefinition() {
		return rentCustBudgetDefinition;
	}

	public void setRentCustBudgetDefinition(CustomerBudgetDefinition rentCustBudgetDefinition) {
		this.rentCustBudgetDefinition = rentCustBudgetDefinition;
	}

	public CustomerBudgetDefinition getSalesCustBudgetDefinition() {
		return salesCustBudgetDefinition;
	}

	public void setSalesCustBudgetDefinition(CustomerBudgetDefinition salesCustBudgetDefinition) {
		this.salesCustBudgetDefinition = salesCustBudgetDefinition;
	}

	public String getContractCode() {
		return contractCode;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public boolean isBrandless() {
		return brandless;
	}

	public void setBrandless(boolean brandless) {
		this.brandless = brandless;
	}

	public float getSrcPercentageDeliveredQty() {
		return srcPercentageDeliveredQty;
	}

	public void setSrcPercentageDeliveredQty(float srcPercentageDeliveredQty) {
		this.srcPercentageDeliveredQty = srcPercentageDeliveredQty;
	}

	public int getBM1RentCPWMax() {
		return bm1rentcpwmax;
	}

	public void setBM1RentCPWMax(int bm1rentcpwmax) {
		this.bm1rentcpwmax = bm1rentcpwmax;
	}

	public int getNominalCircInv() {
		return nominalCircInv;
	}

	public void setNominalCircInv(int nominalCircInv) {
		this.nominalCircInv = nominalCircInv;
	}

	public int getChargeableCircInv() {
		return chargeableCircInv;
	}

	public void setChargeableCircInv(int chargeableCircInv) {
		this.chargeableCircInv = chargeableCircInv;
	}

	public int getFreeOfChargeCircInv() {
		return freeOfChargeCircInv;
	}

	public void setFreeOfChargeCircInv(int freeOfChargeCircInv) {
		this.freeOfChargeCircInv = freeOfChargeCircInv;
	}

	public int getMinQtyToDeliver() {
		return minQtyToDeliver;
	}

	public void setMinQtyToDeliver(int minQtyToDeliver) {
		this.minQtyToDeliver = minQtyToDeliver;
	}

	public int getMaxQtyToDeliver() {
		return maxQtyToDeliver;
	}

	public void setMaxQtyToDeliver(int maxQtyToDeliver) {
		this.maxQtyToDeliver = maxQtyToDeliver;
	}

	public int getServiceQty() {
		return serviceQty;
	}

	public void setServiceQty(int serviceQty) {
		this.serviceQty = serviceQty;
	}

	public Date getContractCustomerStartDate() {
		return contractCustomerStartDate;
	}

	public void setContractCustomerStartDate(Date contractCustomerStartDate) {
		this.contractCustomerStartDate = contractCustomerStartDate;
	}

	public Date getContractCustomerEndDate() {
		return contractCustomerEndDate;
	}

	public void setContractCustomerEndDate(Date contractCustomerEndDate) {
		this.contractCustomerEndDate = contractCustomerEndDate;
	}

	/**
	 * Returns null after the lean constructor, which sets only customerID. After setCustomerID it
	 * returns a Customer built from that ID alone.
	 */
	public Customer getCustomer() {
		return customer;
	}

	/** Sets the customer and its ID (getCustomerID), which the data layer stores. */
	public void setCustomer(Customer customer) {
		this.customer = customer;
		// A null customer stores ID 0. A later setCustomerID(0) then creates a Customer with ID 0
		// rather than keeping customer null.
		this.customerID = customer == null ? 0 : customer.getID();
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
		// Keeps the present Customer when it already has this ID, so data loaded into it survives.
		// Otherwise it is replaced by a new Customer built from the ID, which drops whatever the
		// old object held.
		if (customer == null || customer.getID() != customerID) {
			customer = new Customer(customerID);
		}
	}

	public DTOCustomer getDTOCustomer() {
		return dtoCustomer;
	}

	public void setDTOCustomer(DTOCustomer dtoCustomer) {
		this.dtoCustomer = dtoCustomer;
	}

	public DTOProductsInService getDtoProductsInService() {
		return dtoProductsInService;
	}

	public void setDtoProductsInService(DTOProductsInService dtoProductsInService) {
		this.dtoProductsInService = dtoProductsInService;
	}

	public String getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getRouteDesc() {
		return routeDesc;
	}

	public void setRouteDesc(String routeDesc) {
		this.routeDesc = routeDesc;
	}

	public String getDepotCode() {
		return depotCode;
	}

	public void setDepotCode(String depotCode) {
		this.depotCode = depotCode;
	}

	public String getDepotDesc() {
		return depotDesc;
	}

	public void setDepotDesc(String depotDesc) {
		this.depotDesc = depotDesc;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	public int getMinFrequency() {
		return minFrequency;
	}

	public void setMinFrequency(int minFrequency) {
		this.minFrequency = minFrequency;
	}

	public boolean isDeliverReplaceQty() {
		return deliverReplaceQty;
	}

	public void setDeliverReplaceQty(boolean deliverReplaceQty) {
		this.deliverReplaceQty = deliverReplaceQty;
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public boolean isChargeRentInactiveSeason() {
		return chargeRentInactiveSeason;
	}

	public void setChargeRentInactiveSeason(boolean chargeRentInactiveSeason) {
		this.chargeRentInactiveSeason = chargeRentInactiveSeason;
	}

	public int getQuantityReturned() {
		return quantityReturned;
	}

	public void setQuantityReturned(int quantityReturned) {
		this.quantityReturned = quantityReturned;
	}

	public int getFreeQtyFrequency() {
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(int freeQtyFrequency) {
		this.freeQtyFrequency = freeQtyFrequency;
	}

	public Employee getSalesPerson() {
		return salesPerson;
	}

	public void setSalesPerson(Employee salesPerson) {
		this.salesPerson = salesPerson;
	}

	public boolean isReturnStockAllowed() {
		return returnStockAllowed;
	}

	public void setReturnStockAllowed(boolean returnStockAllowed) {
		this.returnStockAllowed = returnStockAllowed;
	}

	public DeliveryScheme getDeeDeliveryScheme() {
		return deeDeliveryScheme;
	}

	public void setDeeDeliveryScheme(DeliveryScheme deeDeliveryScheme) {
		this.deeDeliveryScheme = deeDeliveryScheme;
	}

	public boolean isAllowToReplace() {
		return allowToReplace;
	}

	public void setAllowToReplace(boolean allowToReplace) {
		this.allowToReplace = allowToReplace;
	}

	public boolean isChargeResValueNewOnly() {
		return chargeResValueNewOnly;
	}

	public void setChargeResValueNewOnly(boolean chargeResValueNewOnly) {
		this.chargeResValueNewOnly = chargeResValueNewOnly;
	}

	public boolean isUniqueLocation() {
		return uniqueLocation;
	}

	public void setUniqueLocation(boolean uniqueLocation) {
		this.uniqueLocation = uniqueLocation;
	}

	public boolean isAutoReplacementDifference() {
		return autoReplacementDifference;
	}

	public void setAutoReplacementDifference(boolean autoReplacementDifference) {
		this.autoReplacementDifference = autoReplacementDifference;
	}

	public boolean isInvWashBasedOnSoil() {
		return invWashBasedOnSoil;
	}

	public void setInvWashBasedOnSoil(boolean invWashBasedOnSoil) {
		this.invWashBasedOnSoil = invWashBasedOnSoil;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public boolean isOrderViaWeb() {
		return orderViaWeb;
	}

	public void setOrderViaWeb(boolean orderViaWeb) {
		this.orderViaWeb = orderViaWeb;
	}

	public boolean isFixedStockRoom() {
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom) {
		this.fixedStockRoom = fixedStockRoom;
	}

	public int getRaggedItemAction() {
		return raggedItemAction;
	}

	public void setRaggedItemAction(int raggedItemAction) {
		this.raggedItemAction = raggedItemAction;
	}

	public String getShortCountCode() {
		return shortCountCode;
	}

	public void setShortCountCode(String shortCountCode) {
		this.shortCountCode = shortCountCode;
	}

	public int getDeeDeliveryFrequency() {
		return deeDeliveryFrequency;
	}

	public void setDeeDeliveryFrequency(int deeDeliveryFrequency) {
		this.deeDeliveryFrequency = deeDeliveryFrequency;
	}

	public int getChargeExcess() {
		return chargeExcess;
	}

	public void setChargeExcess(int chargeExcess) {
		this.chargeExcess = chargeExcess;
	}

	public Integer getNoOfWashesNoCheckPoint() {
		return noOfWashesNoCheckPoint;
	}

	public void setNoOfWashesNoCheckPoint(Integer noOfWashesNoCheckPoint) {
		this.noOfWashesNoCheckPoint = noOfWashesNoCheckPoint;
	}

	public int getChargeLossUniquePoolDays() {
		return chargeLossUniquePoolDays;
	}

	public void setChargeLossUniquePoolDays(int chargeLossUniquePoolDays) {
		this.chargeLossUniquePoolDays = chargeLossUniquePoolDays;
	}

	public int getConfirmProductOnPda() {
		return confirmProductOnPda;
	}

	public void setConfirmProductOnPda(int confirmProductOnPda) {
		this.confirmProductOnPda = confirmProductOnPda;
	}

	public int getAutoSoil() {
		return autoSoil;
	}

	public void setAutoSoil(int autoSoil) {
		this.autoSoil = autoSoil;
	}

	public double getAutoSoilPercentage() {
		return autoSoilPercentage;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage) {
		this.autoSoilPercentage = autoSoilPercentage;
	}

	public boolean isChargeLossForPool() {
		return chargeLossForPool;
	}

	public void setChargeLossForPool(boolean chargeLossForPool) {
		this.chargeLossForPool = chargeLossForPool;
	}

	public QualityGrade getDefaultQualityGrade() {
		return defaultQualityGrade;
	}

	public void setDefaultQualityGrade(QualityGrade defaultQualityGrade) {
		this.defaultQualityGrade = defaultQualityGrade;
	}

	public LabelLayout getCodeLabelLayout() {
		return codeLabelLayout;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
		this.codeLabelLayout = codeLabelLayout;
	}

	public LabelLayout getNameLabelLayout() {
		return nameLabelLayout;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout) {
		this.nameLabelLayout = nameLabelLayout;
	}

	public boolean isFreeCleanChange() {
		return freeCleanChange;
	}

	public void setFreeCleanChange(boolean freeCleanChange) {
		this.freeCleanChange = freeCleanChange;
	}

	public ResidualValueScheme getDepreciationLossScheme() {
		return depreciationLossScheme;
	}

	public void setDepreciationLossScheme(ResidualValueScheme depreciationLossScheme) {
		this.depreciationLossScheme = depreciationLossScheme;
	}

	public int getChargeRentNotReturned() {
		return chargeRentNotReturned;
	}

	public void setChargeRentNotReturned(int chargeRentNotReturned) {
		this.chargeRentNotReturned = chargeRentNotReturned;
	}

	public boolean isBm1FixedWearers() {
		return bm1FixedWearers;
	}

	public void setBm1FixedWearers(boolean bm1FixedWearers) {
		this.bm1FixedWearers = bm1FixedWearers;
	}

	public boolean isSterilisationRequired() {
		return sterilisationRequired;
	}

	public void setSterilisationRequired(boolean sterilisationRequired) {
		this.sterilisationRequired = sterilisationRequired;
	}

	public TreatmentsPerSubcontractor getTreatmentPerSubcontractor() {
		return treatmentPerSubcontractor;
	}

	public void setTreatmentPerSubcontractor(TreatmentsPerSubcontractor treatmentPerSubcontractor) {
		this.treatmentPerSubcontractor = treatmentPerSubcontractor;
	}

	public int getMaxNumberOfRepairs() {
		return maxNumberOfRepairs;
	}

	public void setMaxNumberOfRepairs(int maxNumberOfRepairs) {
		this.maxNumberOfRepairs = maxNumberOfRepairs;
	}

	public boolean isPrintRemarkOnInvoice() {
		return printRemarkOnInvoice;
	}

	public void setPrintRemarkOnInvoice(boolean printRemarkOnInvoice) {
		this.printRemarkOnInvoice = printRemarkOnInvoice;
	}

	public int getUseChippingRateDEE() {
		return useChippingRateDEE;
	}

	public void setUseChippingRateDEE(int useChippingRateDEE) {
		this.useChippingRateDEE = useChippingRateDEE;
	}

	public int getUseChippingRateExchangeCart() {
		return useChippingRateExchangeCart;
	}

	public void setUseChippingRateExchangeCart(int useChippingRateExchangeCart) {
		this.useChippingRateExchangeCart = useChippingRateExchangeCart;
	}

	public int getClientFilterStandardProductFm() {
		return clientFilterStandardProductFm;
	}

	public void setClientFilterStandardProductFm(int clientFilterStandardProductFm) {
		this.clientFilterStandardProductFm = clientFilterStandardProductFm;
	}

	public int getSuppressOnPackingReports() {
		return suppressOnPackingReports;
	}

	public void setSuppressOnPackingReports(int suppressOnPackingReports) {
		this.suppressOnPackingReports = suppressOnPackingReports;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public Date getDateUtilCorrection() {
		return dateUtilCorrection;
	}

	public void setDateUtilCorrection(Date dateUtilCorrection) {
		this.dateUtilCorrection = dateUtilCorrection;
	}

	public long getProcessBU_ID() {
		return processBU_ID;
	}

	public void setProcessBU_ID(long processBU_ID) {
		this.processBU_ID = processBU_ID;
	}

	public double getLossChargePercentage() {
		return lossChargePercentage;
	}

	public void setLossChargePercentage(double lossChargePercentage) {
		this.lossChargePercentage = lossChargePercentage;
	}

	public double getSrChargePercentage() {
		return srChargePercentage;
	}

	public void setSrChargePercentage(double srChargePercentage) {
		this.srChargePercentage = srChargePercentage;
	}

	public boolean isTheOnlyActiveRowWithThisProdSize() {
		return theOnlyActiveRowWithThisProdSize;
	}

	public void setTheOnlyActiveRowWithThisProdSize(boolean theOnlyActiveRowWithThisProdSize) {
		this.theOnlyActiveRowWithThisProdSize = theOnlyActiveRowWithThisProdSize;
	}

	public void setGDWithConditions(boolean gdWithConditions) {
		this.gdWithConditions = gdWithConditions;
	}

	public List<DeliveryDay> getDeliveryDays() {
		return deliveryDays;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list change the results of the
	 * delivery-day checks without another call.
	 */
	public void setDeliveryDays(List<DeliveryDay> deliveryDays) {
		this.deliveryDays = deliveryDays;
	}

	public boolean isGalaxieIncInLossPoolWs() {
		return galaxieIncInLossPoolWs;
	}

	public void setGalaxieIncInLossPoolWs(boolean galaxieIncInLossPoolWs) {
		this.galaxieIncInLossPoolWs = galaxieIncInLossPoolWs;
	}

	public int getActiveStockLocation() {
		return activeStockLocation;
	}

	public void setActiveStockLocation(int activeStockLocation) {
		this.activeStockLocation = activeStockLocation;
	}

	public void setAllSalesPrices(List allSalesPrices) {
		this.allSalesPrices = allSalesPrices;
	}

	public List getAllPlpcServiceCostsPrices() {
		return allPlpcServiceCostsPrices;
	}

	public List getAllCustomerReissuePrices() {
		return allCustomerReissuePrices;
	}

	public List getAllCustomerCostReportPrices() {
		return allCustomerCostReportPrices;
	}

	public List<AutoSoilQuantity> getAutoSoilQuantityLines() {
		return autoSoilQuantityLines;
	}

	public void setAutoSoilQuantityLines(List<AutoSoilQuantity> autoSoilQuantityLines) {
		this.autoSoilQuantityLines = autoSoilQuantityLines;
	}

	public List<PLPCDistribPointNoBudget> getAllPLPCDistribPointNoBudget() {
		return allPLPCDistribPointNoBudget;
	}

	public void setAllPLPCDistribPointNoBudget(List<PLPCDistribPointNoBudget> allPLPCDistribPointNoBudget) {
		this.allPLPCDistribPointNoBudget = allPLPCDistribPointNoBudget;
	}

	public List<PlpcFixedWearers> getAllPlpcFixedWearers() {
		return allPlpcFixedWearers;
	}

	public void setAllPlpcFixedWearers(List<PlpcFixedWearers> allPlpcFixedWearers) {
		this.allPlpcFixedWearers = allPlpcFixedWearers;
	}

	public PLPCBudgetProtection getPlpcBudgetProtection() {
		return plpcBudgetProtection;
	}

	public void setPlpcBudgetProtection(PLPCBudgetProtection plpcBudgetProtection) {
		this.plpcBudgetProtection = plpcBudgetProtection;
	}

	public MyDummyGroup getDummyGroup() {
		return dummyGroup;
	}

	public void setDummyGroup(MyDummyGroup dummyGroup) {
		this.dummyGroup = dummyGroup;
	}

	public List<PLPCCleanroomPackInstrCat> getCleanroomPackCategoriesPerPLPC() {
		return cleanroomPackCategoriesPerPLPC;
	}

	public void setCleanroomPackCategoriesPerPLPC(List<PLPCCleanroomPackInstrCat> cleanroomPackCategoriesPerPLPC) {
		this.cleanroomPackCategoriesPerPLPC = cleanroomPackCategoriesPerPLPC;
	}

	public Date getAddFlagStartDate() {
		return addFlagStartDate;
	}

	public boolean isCreatePackingNote() {
		return createPackingNote;
	}

	public void setCreatePackingNote(boolean createPackingNote) {
		this.createPackingNote = createPackingNote;
	}

	public ProductListPerDistributionPoint getLastPLPDP() {
		return lastPLPDP;
	}

	public void setLastPLPDP(ProductListPerDistributionPoint lastPLPDP) {
		this.lastPLPDP = lastPLPDP;
	}

	public BusinessUnit getProcessingBU() {
		return processingBU;
	}

	public void setProcessingBU(BusinessUnit processingBU) {
		this.processingBU = processingBU;
	}

	public boolean isReactivate() {
		return reactivate;
	}

	public void setReactivate(boolean reactivate) {
		this.reactivate = reactivate;
	}

	/**
	 * Returns the live map, not a copy, so changes made through it are seen by getCurrentPrice; it
	 * is null until a price is stored.
	 */
	public Hashtable<Integer, GenericPrice> getCurrPrices() {
		return currPrices;
	}

	/**
	 * Replaces the whole map, and null is accepted. After a null, getCurrentPrice returns null
	 * until the next setCurrentPrice creates a fresh map; setAllDiscounts and setCurrDiscounts
	 * below behave the same way for their maps.
	 */
	public void setCurrPrices(Hashtable<Integer, GenericPrice> currPrices) {
		this.currPrices = currPrices;
	}

	/**
	 * Whole-map overload. setAllPrices(int, List) further down changes the entry of a single price
	 * type.
	 */
	public void setAllPrices(Hashtable<Integer, List<GenericPrice>> allPrices) {
		this.allPrices = allPrices;
	}

	public void setAllDiscounts(Hashtable<Integer, List<GenericDiscount>> allDiscounts) {
		this.allDiscounts = allDiscounts;
	}

	public void setCurrDiscounts(Hashtable<Integer, GenericDiscount> currDiscounts) {
		this.currDiscounts = currDiscounts;
	}

	public boolean isLOGEnabled() {
		return logEnabled;
	}

	public String getDescriptionChargeWashesOnlyForCOG() {
		return descriptionChargeWashesOnlyForCOG;
	}

	public int getMinQuantityToInvoice() {
		return minQuantityToInvoice;
	}

	public boolean isDummy() {
		return dummy;
	}

	public void setDummy(boolean dummy) {
		this.dummy = dummy;
	}

	public PLPCExtraInfo getPlpcExtraInfo() {
		return plpcExtraInfo;
	}

	public void setPlpcExtraInfo(PLPCExtraInfo plpcExtraInfo) {
		this.plpcExtraInfo = plpcExtraInfo;
	}

	public void setOnSiteInventoryAdjustmentLines(List onSiteInventoryAdjustmentLines) {
		this.onSiteInventoryAdjustmentLines = onSiteInventoryAdjustmentLines;
	}

	/**
	 * Lean constructor for the product list table: the columns of one PRODUCTLISTPERCUSTOMER row.
	 */
	public ProductListPerCustomer(long id, long customerID, Date dateActive, Date dateInactive, boolean codeUniquely,
			double soilWeight, boolean onSiteInventoryCount, boolean rentPriceFrequency, boolean changesPerWeek,
			int percentageAfterDepreciation, int billingMethod, int soilCountMethod, int srcMethod, boolean cleanCount,
			float srcPercentageSoilCount, float srcPercentageInventory, int srcQuantity, int srcFrequency,
			boolean chargeOverUse, boolean chargeStockRoomInventory, double minimumTurnAround, int minimumQuantity,
			int qtyFreeOfCharge, String customCode, String customDescription, int customBundleSize,
			int delayedEvenExchange, boolean automaticSales, boolean customerRelated, boolean autoReplAfterLifeTime,
			int specificPutUpType, int chargeWashesOnlyForCOG, boolean returnStockAllowed, int maxWashes,
			int numberWashesSpecialTreatment, boolean depositStockAllowed, String depositStockLocation,
			double depositStockChargePercentage, boolean allowToReplace, String remark, int wearerGarmentsBudgetValue,
			String location, boolean chargeResValueNewOnly, boolean uniqueLocation, boolean autoReplacementDifference,
			int priceUsage, int srcChargeRent, long systemUserID, Timestamp timestamp) {
		// Fields this constructor does not take keep their Java defaults. For example deliveryDays
		// and the price maps stay null, so isDeliveredOnDate returns false and getCurrentPrice
		// returns null until they are set.
		super(id);
		// Only the ID is set here, not the Customer object, so getCustomer stays null until
		// setCustomer or setCustomerID runs.
		this.customerID = customerID;
		this.dateActive = dateActive;
		this.dateInactive = dateInactive;
		this.codeUniquely = codeUniquely;
		this.soilWeight = soilWeight;
		this.onSiteInventoryCount = onSiteInventoryCount;
		this.rentPriceFrequency = rentPriceFrequency;
		this.changesPerWeek = changesPerWeek;
		// The int argument is widened to the float field, so 25 is stored as 25.0.
		this.percentageAfterDepreciation = percentageAfterDepreciation;
		this.billingMethod = billingMethod;
		this.soilCountMethod = soilCountMethod;
		this.srcMethod = srcMethod;
		this.cleanCount = cleanCount;
		this.srcPercentageSoilCount = srcPercentageSoilCount;
		this.srcPercentageInventory = srcPercentageInventory;
		this.srcQuantity = srcQuantity;
		this.srcFrequency = srcFrequency;
		this.chargeOverUse = chargeOverUse;
		this.chargeStockRoomInventory = chargeStockRoomInventory;
		this.minimumTurnAround = minimumTurnAround;
		this.minimumQuantity = minimumQuantity;
		this.qtyFreeOfCharge = qtyFreeOfCharge;
		this.customCode = customCode;
		this.customDescription = customDescription;
		this.customBundleSize = customBundleSize;
		this.delayedEvenExchange = delayedEvenExchange;
		this.automaticSales = automaticSales;
		this.customerRelated = customerRelated;
		this.autoReplAfterLifeTime = autoReplAfterLifeTime;
		this.specificPutUpType = specificPutUpType;
		this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
		this.returnStockAllowed = returnStockAllowed;
		this.maxWashes = maxWashes;
		this.numberWashesSpecialTreatment = numberWashesSpecialTreatment;
		this.depositStockAllowed = depositStockAllowed;
		this.depositStockLocation = depositStockLocation;
		this.depositStockChargePercentage = depositStockChargePercentage;
		this.allowToReplace = allowToReplace;
		this.remark = remark;
		this.wearerGarmentsBudgetValue = wearerGarmentsBudgetValue;
		this.location = location;
		this.chargeResValueNewOnly = chargeResValueNewOnly;
		this.uniqueLocation = uniqueLocation;
		this.autoReplacementDifference = autoReplacementDifference;
		this.priceUsage = priceUsage;
		this.srcChargeRent = srcChargeRent;
		// These go to the inherited setters, since this class declares no system user or timestamp
		// field.
		setSystemUserID(systemUserID);
		setTimestamp(timestamp);
	}

	/**
	 * @return true when the line is active on the date (both dates included)
	 */
	public boolean isActive(Date date) {
		// A null date is never active, even when both bounds are null.
		if (date == null) {
			return false;
		}
		// after and before are strict, so both bounds are inclusive. With dateActive day 10 and
		// dateInactive day 20, days 10 and 20 pass, while day 21 fails because dateInactive is
		// before it.
		return (dateActive == null || !dateActive.after(date)) && (dateInactive == null || !dateInactive.before(date));
	}

	/**
	 * Price types: 1 wash, 2 rent, 3 replacement, 4 sales; other types always apply. Billing method 4
	 * never gets a rent price; wash prices need billing method 3 or 4 (or COG charging); with billing
	 * method 3 the price usage drops the wash price (2) or the rent price (3).
	 */
	public boolean isPriceApplicable(int priceType, boolean hasUnderUse, boolean ssCOG) {
		// For type 1, automaticSales is checked before the billing method, so a sales line never
		// gets a wash price, even with billing method 4.
		switch (priceType) {
		case 1:
			if (automaticSales) {
				return false;
			}
			// With billing method 3 only priceUsage decides, and ssCOG and chargeWashesOnlyForCOG
			// are not consulted: priceUsage 3 gives true and priceUsage 2 gives false.
			if (billingMethod == 3) {
				return priceUsage != 2;
			}
			// Other billing methods need code 4 or the COG pair. Billing method 1 with ssCOG true
			// and chargeWashesOnlyForCOG 1 gives true; the same line with ssCOG false gives false.
			return billingMethod == 4 || (ssCOG && chargeWashesOnlyForCOG != 0);
		case 2:
			if (billingMethod == 4 || automaticSales) {
				return false;
			}
			// True unless billing method 3 and priceUsage 3 hold together. Billing method 1 with
			// priceUsage 3 therefore still gets a rent price.
			return billingMethod != 3 || priceUsage != 3;
		default:
			// Replacement (3), sales (4) and any unknown code land here, so callers cannot rule
			// out an unexpected type through this method.
			return true;
		}
	}

	public boolean isDiscountApplicable(int priceType) {
		// Only wash (1) and rent (2) accept discounts; replacement, sales and every other type
		// return false.
		return priceType == 1 || priceType == 2;
	}

	public GenericPrice getCurrentPrice(int priceType) {
		// A null map and a missing type both give null; the int key is boxed to Integer for the
		// lookup.
		return currPrices == null ? null : currPrices.get(priceType);
	}

	public void setCurrentPrice(int priceType, GenericPrice price) {
		// Created on first write, so a line that never gets a current price keeps a null map.
		if (currPrices == null) {
			currPrices = new Hashtable<>();
		}
		// Null means clear: Hashtable rejects null values, so a null price removes the type's
		// entry instead of storing it.
		if (price == null) {
			currPrices.remove(priceType);
		} else {
			currPrices.put(priceType, price);
		}
	}

	public GenericDiscount getCurrentDiscount(int priceType) {
		// Same null rules as getCurrentPrice, applied to the discount map.
		return currDiscounts == null ? null : currDiscounts.get(priceType);
	}

	public void setCurrentDiscount(int priceType, GenericDiscount discount) {
		if (currDiscounts == null) {
			currDiscounts = new Hashtable<>();
		}
		// As in setCurrentPrice, a null discount removes the entry, because Hashtable accepts no
		// null values.
		if (discount == null) {
			currDiscounts.remove(priceType);
		} else {
			currDiscounts.put(priceType, discount);
		}
	}

	/**
	 * @return the current price of the type, 0 when there is none
	 */
	public double getCurrentPriceValue(int priceType) {
		GenericPrice price = getCurrentPrice(priceType);
		// With no type-2 entry, getCurrentPriceValue(2) returns 0, the same as a stored price of
		// 0.
		return price == null ? 0 : price.getPrice();
	}

	/**
	 * @return the current discount of the type, 0 when there is none
	 */
	public double getCurrentDiscountValue(int priceType) {
		GenericDiscount discount = getCurrentDiscount(priceType);
		return discount == null ? 0 : discount.getDiscount();
	}

	public boolean isPriceZero(int priceType) {
		// True both for a stored price of 0 and for a type with no current price, since
		// getCurrentPriceValue maps a missing price to 0.
		return getCurrentPriceValue(priceType) == 0;
	}

	public List<GenericPrice> getAllPrices(int priceType) {
		// Returns the stored list itself. When nothing is stored for the type it returns null, not
		// an empty list.
		return allPrices == null ? null : allPrices.get(priceType);
	}

	public void setAllPrices(int priceType, List<GenericPrice> prices) {
		// Same lazy creation and null-removes rule as setCurrentPrice, applied to the full price
		// lists.
		if (allPrices == null) {
			allPrices = new Hashtable<>();
		}
		if (prices == null) {
			allPrices.remove(priceType);
		} else {
			allPrices.put(priceType, prices);
		}
	}

	public List<GenericDiscount> getAllDiscounts(int priceType) {
		// Null, not an empty list, when the map or the type's entry is missing.
		return allDiscounts == null ? null : allDiscounts.get(priceType);
	}

	/**
	 * Accepts an untyped List and stores it as given under the type; getAllDiscounts later returns
	 * it typed as a list of GenericDiscount.
	 */
	public void setAllDiscounts(int priceType, List discounts) {
		if (allDiscounts == null) {
			allDiscounts = new Hashtable<>();
		}
		if (discounts == null) {
			allDiscounts.remove(priceType);
		} else {
			allDiscounts.put(priceType, discounts);
		}
	}

	/**
	 * COG (charge on garment) washes are charged when the setting is on, the line is billed per
	 * wash (billing method 3 or 4) and it charges washes for COG.
	 */
	public boolean isCOGEnabled(boolean ssCogEnabled) {
		// With the setting on, billing method 3 and chargeWashesOnlyForCOG 1, this returns true.
		// Billing method 1 gives false here, even though isPriceApplicable can still allow it a
		// wash price through the COG flag.
		return ssCogEnabled && (billingMethod == 3 || billingMethod == 4) && chargeWashesOnlyForCOG != 0;
	}

	/**
	 * Type of rent: 2 changes per week, 4 rent price per frequency, 8 rent price related to the
	 * invoice frequency, 5 underuse (price usage 2 with the underuse module), 7 price usage 1, else 1.
	 */
	public int getRentType(boolean hasUnderUse) {
		// The first true check wins. A line with both changesPerWeek and rentPriceFrequency is
		// type 2, and priceUsage 2 without underuse falls through to 1 because it is not 1.
		if (changesPerWeek) {
			return 2;
		} else if (rentPriceFrequency) {
			return 4;
		} else if (invoiceFreqRelatedRentPrice) {
			return 8;
		} else if (hasUnderUse && priceUsage == 2) {
			return 5;
		} else if (priceUsage == 1) {
			return 7;
		}
		return 1;
	}

	/**
	 * Whether the line is invoiced on invoice line type 1 (rent), 2 (wash), 5 (sales) or 8
	 * (replacement).
	 *
	 * @param rentType a type of rent the line must have (see getRentType); 0 or less for any
	 */
	public boolean shouldInvoice(int lineType, int rentType) {
		// All module flags are false here. A wash line is invoiced only for billing methods 3 and
		// 4, and customer-related lines never get a rent line.
		return shouldInvoice(lineType, rentType, false, false, false, false, false);
	}

	public boolean shouldInvoice(int lineType, int rentType, boolean hasUnderUse, boolean ssCogEnabled,
			boolean ssChargeWashChangesWeek) {
		// Forwards with hasRelatedLoanBilling and hasHeavySoil set to false, so soil weight is
		// ignored and customer-related lines get no rent line.
		return shouldInvoice(lineType, rentType, hasUnderUse, ssCogEnabled, false, false, ssChargeWashChangesWeek);
	}

	/**
	 * @param hasRelatedLoanBilling customer related lines are rented only with related loan billing
	 * @param hasHeavySoil lines billed by soil weight are washed whatever the billing method
	 */
	public boolean shouldInvoice(int lineType, int rentType, boolean hasUnderUse, boolean ssCogEnabled,
			boolean hasRelatedLoanBilling, boolean hasHeavySoil, boolean ssChargeWashChangesWeek) {
		// The rent-type filter runs first, for every line type: with rentType 2, a line without
		// changesPerWeek is rejected even as a sales line.
		if (rentType > 0 && getRentType(hasUnderUse) != rentType) {
			return false;
		}
		switch (lineType) {
		case 1:
			if (customerRelated && !hasRelatedLoanBilling) {
				return false;
			}
			// Rent lines follow the rent-price rule, price type 2.
			return isPriceApplicable(2, hasUnderUse, ssCogEnabled);
		case 2:
			// Heavy-soil route: soilWeight 2.5 with hasHeavySoil true gives true, even for billing
			// method 1 without COG.
			if (hasHeavySoil && soilWeight > 0 && !automaticSales) {
				return true;
			}
			// Either setting counts as COG for the wash-price test. Billing method 1 with
			// chargeWashesOnlyForCOG 1 and only ssChargeWashChangesWeek true still gives true.
			return isPriceApplicable(1, hasUnderUse, ssCogEnabled || ssChargeWashChangesWeek);
		case 5:
			// After the rent-type filter, sales lines depend on automaticSales alone.
			return automaticSales;
		case 8:
			// isPriceApplicable returns true for type 3, so this reduces to !automaticSales.
			return !automaticSales && isPriceApplicable(3, hasUnderUse, ssCogEnabled);
		default:
			// Any other line-type code is never invoiced by this method.
			return false;
		}
	}

	/**
	 * Direct invoicing (EU): the line types of shouldInvoice without module settings.
	 */
	public boolean shouldInvoiceDirectEU(int lineType) {
		// A rentType of 0 skips the rent-type filter, so any rent type is accepted.
		return shouldInvoice(lineType, 0);
	}

	/**
	 * Delivery variations without a rental quantity adjustment are checked for rented lines with a
	 * fixed quantity: billing method 1 without changes per week.
	 */
	public boolean shouldBeCheckedForAllowDelVarWithoutRQA() {
		// Sales lines (automaticSales) are excluded as well.
		return billingMethod == 1 && !changesPerWeek && !automaticSales;
	}

	/**
	 * Defaults of a residential line: billed per wash (billing method 3), no rent.
	 */
	public void fillDefaultValuesResidential() {
		// After this call, isPriceApplicable(1, ..) is true because priceUsage 3 is not 2.
		// isPriceApplicable(2, ..) is false because billing method 3 with priceUsage 3 drops rent,
		// and isCOGEnabled is false since chargeWashesOnlyForCOG is 0.
		billingMethod = 3;
		priceUsage = 3;
		changesPerWeek = false;
		rentPriceFrequency = false;
		automaticSales = false;
		customerRelated = false;
		codeUniquely = false;
		// Only these eight fields are set; the dates, customer, soilWeight,
		// invoiceFreqRelatedRentPrice and price maps keep whatever they held.
		chargeWashesOnlyForCOG = 0;
	}

	/**
	 * @return a copy to be stored as a new line: no ID, prices and discounts not shared
	 */
	public ProductListPerCustomer copyPLPC() {
		// makeCopy is inherited, so its result is cast back to this class.
		ProductListPerCustomer copy = (ProductListPerCustomer) makeCopy();
		// -1 is the ID the no-argument constructor uses, so the copy carries no ID of a stored
		// line.
		copy.setID(-1);
		// New Hashtables, so setCurrentPrice or setCurrentDiscount on the copy leaves the
		// original's maps unchanged. The Hashtable copy constructor copies references, so the
		// GenericPrice and GenericDiscount objects themselves are still shared.
		copy.currPrices = currPrices == null ? null : new Hashtable<>(currPrices);
		copy.currDiscounts = currDiscounts == null ? null : new Hashtable<>(currDiscounts);
		// The full price and discount lists are not carried over; getAllPrices and getAllDiscounts
		// on the copy return null until set.
		copy.allPrices = null;
		copy.allDiscounts = null;
		return copy;
	}

	/**
	 * Returns the stored list itself, or null before setAllSalesPrices is called.
	 */
	public List getAllSalesPrices() {
		return allSalesPrices;
	}

	/**
	 * Delayed even exchange code 7 returns the merchandise by the delivery scheme.
	 */
	public static boolean isReturnMerchandiseForDeeDeliveryScheme(int delayedEvenExchange) {
		// Static and given the code as an argument, so it can test any code without a line
		// instance; it does not read this line's field.
		return delayedEvenExchange == 7;
	}

	/**
	 * @return true when one of the line's delivery days of the types falls on the date's day of the
	 *         week ('B' delivered and billed, 'D' delivered only, 'P' delivered to a distribution
	 *         point)
	 */
	private boolean hasDeliveryDay(Date date, String types) {
		// A null date or a null list gives false, and so do isBilledOnDate, isDeliveredOnDate and
		// the two checks built on them.
		if (date == null || deliveryDays == null) {
			return false;
		}
		// The date's day number is compared with DeliveryDay.getDayNumber, so both must use the
		// same numbering as ABSDateUtils.getABSDayOfWeek.
		int day = obvatia.util.ABSDateUtils.getABSDayOfWeek(date);
		for (DeliveryDay dd : deliveryDays) {
			// A day matches when its number equals the date's and its type character occurs in
			// types; indexOf returns -1 for any other character, so other types match neither
			// check.
			if (dd != null && dd.getDayNumber() == day && types.indexOf(dd.getDeliveryType()) >= 0) {
				return true;
			}
		}
		return false;
	}

	public boolean isBilledOnDate(Date date) {
		// Only days of type 'B' count as billing days.
		return hasDeliveryDay(date, "B");
	}

	public boolean isDeliveredOnDate(Date date) {
		// 'B' is in the set, so every billing day is also a delivery day.
		return hasDeliveryDay(date, "BDP");
	}

	/**
	 * @return true when the date falls on the first billing day of its week
	 */
	public boolean isFirstBilledOnDate(Date date) {
		// Returning here also guarantees that deliveryDays is not null for the loop below.
		if (!isBilledOnDate(date)) {
			return false;
		}
		int day = obvatia.util.ABSDateUtils.getABSDayOfWeek(date);
		for (DeliveryDay dd : deliveryDays) {
			// Any billing day with a smaller number makes the date not the first. With billing
			// days 2 and 4, a date on day 4 gives false and one on day 2 gives true; delivery-only
			// days are ignored.
			if (dd != null && dd.getDeliveryType() == 'B' && dd.getDayNumber() < day) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when the date falls on the last delivery day of its week
	 */
	public boolean isDateLastDeliveryOfWeek(Date date) {
		// As in isFirstBilledOnDate, passing this check guarantees that deliveryDays is not null
		// for the loop.
		if (!isDeliveredOnDate(date)) {
			return false;
		}
		int day = obvatia.util.ABSDateUtils.getABSDayOfWeek(date);
		for (DeliveryDay dd : deliveryDays) {
			// Any delivery day of type B, D or P with a larger number makes the date not the last.
			// With a D day 1 and a B day 5, a date on day 1 gives false and one on day 5 gives
			// true.
			if (dd != null && "BDP".indexOf(dd.getDeliveryType()) >= 0 && dd.getDayNumber() > day) {
				return false;
			}
		}
		return true;
	}
}
