/*
 * Holds a product's master data as one persistent object: codes and descriptions, turnover and tax
 * groups, fabrics, packing and delivery quantities, stock and quality defaults, and lists of
 * sizes, finishing methods, washing processes, pack contents, catalogues and per-plant settings.
 * Nearly all members are plain accessor pairs that store and return references as given, with no
 * validation and no copying. The few methods with logic maintain collections: the size and
 * finishing-method adders create their list on first use, long descriptions are kept one per
 * language, and lookups by language or sequence number return null when the list is absent or has
 * no match. Descriptions other than long ones live in the inherited description collection.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.bm6.ProductBM6;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.TreatmentCheckScheme;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The addDescription, setAllDescriptions and fillDefaultValues calls below resolve to methods
 * inherited through PersistentObjectDesc.
 */
public class Product extends PersistentObjectDesc {

    private String ABCCode;
    /**
     * A plain flag; nothing in this class filters its lists or lookups by it.
     */
    private boolean active;
    /**
     * One of ten TurnoverGroup slots (advance, corrections, loan, loss, rentNotRet, rent,
     * replacement, sales, washCOG and wash); each is set on its own, any of them may be null, and
     * nothing here falls back to another slot when one is missing.
     */
    private TurnoverGroup advanceTurnoverGroup;
    /**
     * Null until setAllLongDescriptions or the first addLongDescription call; addLongDescription
     * keeps one entry per language for what it adds, but a list passed to the setter is stored as
     * is, duplicates included.
     */
    private ArrayList<DescriptionObject> allLongDescriptions;
    /**
     * Searched by getModificationGroup; declared as ArrayList, so the setter accepts only that
     * class, and with no adder the list exists only once it has been set.
     */
    private ArrayList<ProductModificationGroup> allModificationGroups;
    /**
     * This field, allProductCatalog and allProductWashingProcesses have no adder and stay null
     * until their setter runs; the getters hand back the stored list itself, so changes made
     * through it alter this product.
     */
    private List<PackContents> allPackContents;
    private List<ProductCatalogue> allProductCatalog;
    private List<ProductFinishingMethod> allProductFinishingMethods;
    /**
     * Created lazily by addProductSize, or replaced wholesale by setAllProductSizes, after which
     * further adds append to the list that was passed in.
     */
    private List<ProductSize> allProductSizes;
    /**
     * Kept apart from the single washingProcess field; setting one does not change the other.
     */
    private List<ProductWashingProcess> allProductWashingProcesses;
    private boolean allowOrderingOnRA;
    /**
     * An int rather than a boolean, as are confirmProductOnPda and uhfTagged; this class stores
     * any value given and gives no meaning to particular numbers.
     */
    private int allowPreWash;
    private boolean alternativeSizeReservation;
    /**
     * A double, separate from the boolean defAutoReplacement at the end of the field list; neither
     * is derived from the other.
     */
    private double autoReplacement;
    private boolean autoSoil;
    private boolean benchmarkRelevant;
    private int bulkPackingActiveStockType;
    private boolean chargeLossForPool;
    private boolean cleanRoomBatchPairScan;
    /**
     * Set by the constructors that take a code or by setCode; nothing here checks for null, blanks
     * or uniqueness.
     */
    private String code;
    /**
     * The product-level value; PlantProductSettings has its own codeTapePlacement, and nothing
     * here reads the plant list to choose between them.
     */
    private CodeTapePlacement codeTapePlacement;
    private Color color;
    private int confirmProductOnPda;
    private TurnoverGroup correctionsTurnoverGroup;
    private boolean customGarmentCharge;
    private boolean defMinTurnOver;
    private boolean defRecordPassive;
    /**
     * The three QualityGrade defaults (mounting, quality, sales) are independent references; any
     * of them may be null or point to the same grade object.
     */
    private QualityGrade defaultMountingGrade;
    private ProvisionGroup defaultProvisionGroup;
    private QualityGrade defaultQualityGrade;
    private ResidualValueScheme defaultResidualValueScheme;
    private QualityGrade defaultSalesGrade;
    /**
     * A product-level stockroom; the per-plant default in PlantProductSettings is held separately,
     * and this getter never consults plantsProductSetting.
     */
    private StockRoom defaultStockroom;
    /**
     * Three independent int settings (RSC, RSCMO, RSCSN) with no shared default; each reads 0
     * until set.
     */
    private int deliverFromOnPickListRSC;
    private int deliverFromOnPickListRSCMO;
    private int deliverFromOnPickListRSCSN;
    /**
     * A plain string kept apart from the inherited description collection that addDescription and
     * removeAllDescriptions work on, and from allLongDescriptions; clearing either of those leaves
     * this field unchanged.
     */
    private String description;
    private boolean directDeliveryToBillRelationship;
    /**
     * Held as a long, so a 13-digit number fits well within range, but leading zeros are not kept:
     * 0012345678905 reads back as 12345678905.
     */
    private long EANNumber;
    private EmblemProduct emblemProduct;
    private int exchangeMethod;
    /**
     * Timestamp is mutable and the accessors store and return the same object, so a caller
     * changing it through setTime changes this product's export date too.
     */
    private Timestamp exportDate;
    private boolean extraBag;
    /**
     * Three independent fabric slots; fabric2 and fabric3 are not filled from fabric, and any of
     * them may be null while the others are set.
     */
    private Fabric fabric;
    private Fabric fabric2;
    private Fabric fabric3;
    private FinishingCode finishingCode;
    /**
     * Spelled fixedStockRoom here and fixedStockroom in PlantProductSettings, so code that maps
     * between them by name has to handle both spellings.
     */
    private boolean fixedStockRoom;
    /**
     * An int, so an unset group reads 0, while PlantProductSettings keeps a nullable Integer;
     * unboxing a null from there into setFulFillmentGroup throws NullPointerException.
     */
    private int fulFillmentGroup;
    private boolean garmentSet;
    private Image image;
    private Intrastat intrastat;
    private int invoiceColumn;
    /**
     * Stored apart from code; setCode does not touch it, and no lookup here uses it.
     */
    private String legacyProductCode;
    private TurnoverGroup loanTurnoverGroup;
    private TurnoverGroup lossTurnoverGroup;
    private boolean lotNumberRequired;
    /**
     * The field is named exactly like its type: in type positions MISProduct means the class, in
     * expressions inside this class it means this field.
     */
    private MISProduct MISProduct;
    /**
     * No range check is applied, so any double, including a negative one, is stored as given.
     */
    private double MMPDefaultPercentage;
    private int materialLossProtection;
    private int materialMaintenanceProtection;
    /**
     * Like maxQtyToDeliver and minQtyToDeliver below, a primitive with no range check, so negative
     * values, or a minimum above the maximum, are stored as given.
     */
    private int maxCartQty;
    private int maxQtyToDeliver;
    /**
     * Together with maximumNumberOfRepairs, held as an int with no bound check; 0 is also the
     * value before any set, so the class cannot tell an unset count from zero.
     */
    private int maxWashes;
    private int maximumNumberOfRepairs;
    private int minApprovalQty;
    private int minQtyToDeliver;
    private double minimumTurnAround;
    private boolean model;
    private boolean mountingProduct;
    private MRPCode mrpCode;
    private MUAProductImage myUniformAssistantImage;
    /**
     * The only numeric field here held as an Integer, so null is distinct from 0 and callers that
     * unbox it must handle null.
     */
    private Integer noOfWashesNoCheckPoint;
    private boolean occupancyRelated;
    private int optimaFactor;
    private int orPackContentsAllowed;
    /**
     * The pack flag is not tied to allPackContents; a product can be marked as a pack while its
     * contents list is null, or the reverse.
     */
    private boolean pack;
    private int packType;
    /**
     * A double, while volumeUnits further down is a float; the two are stored independently and
     * neither is computed from the other.
     */
    private double packVolumeUnits;
    /**
     * A short, so it holds only -32768 to 32767; casting a larger int into setPackingAmount wraps,
     * so 33000 becomes -32536.
     */
    private short packingAmount;
    private int packingGroup;
    private int packingProductType;
    private int packingSequence;
    /**
     * Refers to another Product; it is null unless set, and the setter does not register this
     * product with the parent in any way.
     */
    private Product parentProduct;
    /**
     * An int percentage with no range check; values above 100 or below 0 are stored as given.
     */
    private int percentageFirstDelivery;
    /**
     * Per-plant PlantProductSettings for this product, stored as given; setting the list does not
     * point each entry's product at this object and does not check for two entries with the same
     * plant.
     */
    private List<PlantProductSettings> plantsProductSetting;
    /**
     * Six ProductInfo slots, plus productInfo further down, are separate references; none falls
     * back to another when null.
     */
    private ProductInfo prodInfoCertificates;
    private ProductInfo prodInfoInternalMeasurementTable;
    private ProductInfo prodInfoMiscellaneous;
    private ProductInfo prodInfoProductDataSheetExtern;
    private ProductInfo prodInfoProductDataSheetIntern;
    private ProductInfo prodInfoTechnicalSketches;
    private ProductBM6 productBM6;
    private boolean productDefined;
    private ProductDetailMicross productDetailMicross;
    /**
     * The product's own group; PlantProductGroupSettings records that link plants to groups are
     * kept separately and are not reached from here.
     */
    private ProductGroup productGroup;
    private ProductInfo productInfo;
    private ProductORPack productORPack;
    private ProductRanking productRanking;
    private ProductSortGroup productSortGroup;
    private int putUpType;
    private boolean recordPassiveStock;
    private RegistrationUnit registrationUnit;
    /**
     * A StringBuilder, as is remarkForWeb; getRemark returns the builder itself, so appending to
     * it edits this product's remark without calling the setter, and a builder passed to setRemark
     * stays shared with the caller.
     */
    private StringBuilder remark;
    private StringBuilder remarkForWeb;
    private TurnoverGroup rentNotRetTurnoverGroup;
    private TurnoverGroup rentTurnoverGroup;
    private TurnoverGroup replacementTurnoverGroup;
    private boolean salesOnly;
    private TurnoverGroup salesTurnoverGroup;
    private String shortDescription;
    private boolean showOnDisMountingOrder;
    private boolean showOnMountingOrder;
    private boolean showOnPickListRsc;
    private boolean sizeBreakDown;
    private SizeType sizeType;
    /**
     * Like exchangeMethod, packType, putUpType and typeOfMerchandise, an int code whose values
     * this class neither checks nor interprets.
     */
    private int soilCountMethod;
    private String sortAddress;
    private boolean specialSize;
    private double squareMeters;
    private boolean storeActiveStockLocation;
    private Supplier supplier;
    private String supplierProductCode;
    private String supplierProductDesc;
    /**
     * A boolean here but an int in PlantProductSettings, so moving a value between them needs an
     * explicit conversion.
     */
    private boolean suppressOnPackingReports;
    /**
     * A single tax group kept apart from the taxGroups list; setting one does not update the
     * other.
     */
    private TaxGroup taxGroup;
    private ArrayList<TaxGroup> taxGroups;
    /**
     * Stored independently of totalPackWeight; neither weight is summed from the pack contents
     * here.
     */
    private double theoreticalWeight;
    private double totalPackWeight;
    /**
     * The product-level scheme; PlantProductSettings carries its own per-plant scheme, and neither
     * is read to fill the other.
     */
    private TreatmentCheckScheme treatmentCheckScheme;
    private int typeOfMerchandise;
    private int uhfTagged;
    private ProductUniqueItemService uniqueItemService;
    private boolean uniquePoolItem;
    private boolean useGradeCategoryDefect;
    private float volumeUnits;
    private TurnoverGroup washCOGTurnoverGroup;
    private TurnoverGroup washTurnoverGroup;
    private WashingProcess washingProcess;
    private WeighingCategory weighingCategory;
    private boolean defAutoReplacement;

    public Product() {
        // Passes -1 as the id, as the no-argument constructors of PlantProduct and the settings
        // classes do, and does not call fillDefaultValues, so every field keeps its Java default.
        this(-1);
    }

    public Product(long id) {
        // Leaves all fields at their Java defaults (null, 0, false); only the constructor with the
        // boolean flag applies fillDefaultValues.
        super(id);
    }

    public Product(long id, boolean useFillDefault) {
        super(id);
        // fillDefaultValues runs only after super(id) has returned; with false the object is the
        // same as one built by Product(long).
        if (useFillDefault) {
            fillDefaultValues();
        }
    }

    public Product(long id, String code, DescriptionObject description) {
        // Chains to Product(long), so fillDefaultValues is not applied, then sets the code and
        // passes the description to the inherited addDescription.
        this(id);
        this.code = code;
        addDescription(description);
    }

    public Product(long id, String code) {
        // The same as the three-argument form, except that no description is added.
        this(id);
        this.code = code;
    }

    public String getABCCode() {
        return ABCCode;
    }

    public void setABCCode(String ABCCode) {
        this.ABCCode = ABCCode;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public TurnoverGroup getAdvanceTurnoverGroup() {
        return advanceTurnoverGroup;
    }

    public void setAdvanceTurnoverGroup(TurnoverGroup advanceTurnoverGroup) {
        this.advanceTurnoverGroup = advanceTurnoverGroup;
    }

    /**
     * Returns the live list, or null before any add or set; adding to it directly skips the
     * one-entry-per-language replacement that addLongDescription performs.
     */
    public ArrayList<DescriptionObject> getAllLongDescriptions() {
        return allLongDescriptions;
    }

    public void setAllLongDescriptions(ArrayList<DescriptionObject> allLongDescriptions) {
        this.allLongDescriptions = allLongDescriptions;
    }

    public ArrayList<ProductModificationGroup> getAllModificationGroups() {
        return allModificationGroups;
    }

    public void setAllModificationGroups(ArrayList<ProductModificationGroup> allModificationGroups) {
        this.allModificationGroups = allModificationGroups;
    }

    public List<PackContents> getAllPackContents() {
        return allPackContents;
    }

    public void setAllPackContents(List<PackContents> allPackContents) {
        this.allPackContents = allPackContents;
    }

    public List<ProductCatalogue> getAllProductCatalog() {
        return allProductCatalog;
    }

    public void setAllProductCatalog(List<ProductCatalogue> allProductCatalog) {
        this.allProductCatalog = allProductCatalog;
    }

    public List<ProductFinishingMethod> getAllProductFinishingMethods() {
        return allProductFinishingMethods;
    }

    public void setAllProductFinishingMethods(List<ProductFinishingMethod> allProductFinishingMethods) {
        this.allProductFinishingMethods = allProductFinishingMethods;
    }

    public List<ProductSize> getAllProductSizes() {
        return allProductSizes;
    }

    public void setAllProductSizes(List<ProductSize> allProductSizes) {
        this.allProductSizes = allProductSizes;
    }

    public List<ProductWashingProcess> getAllProductWashingProcesses() {
        return allProductWashingProcesses;
    }

    public void setAllProductWashingProcesses(List<ProductWashingProcess> allProductWashingProcesses) {
        this.allProductWashingProcesses = allProductWashingProcesses;
    }

    public boolean isAllowOrderingOnRA() {
        return allowOrderingOnRA;
    }

    public void setAllowOrderingOnRA(boolean allowOrderingOnRA) {
        this.allowOrderingOnRA = allowOrderingOnRA;
    }

    public int getAllowPreWash() {
        return allowPreWash;
    }

    public void setAllowPreWash(int allowPreWash) {
        this.allowPreWash = allowPreWash;
    }

    public boolean isAlternativeSizeReservation() {
        return alternativeSizeReservation;
    }

    public void setAlternativeSizeReservation(boolean alternativeSizeReservation) {
        this.alternativeSizeReservation = alternativeSizeReservation;
    }

    public double getAutoReplacement() {
        return autoReplacement;
    }

    public void setAutoReplacement(double autoReplacement) {
        this.autoReplacement = autoReplacement;
    }

    public boolean isAutoSoil() {
        return autoSoil;
    }

    public void setAutoSoil(boolean autoSoil) {
        this.autoSoil = autoSoil;
    }

    public boolean isBenchmarkRelevant() {
        return benchmarkRelevant;
    }

    public void setBenchmarkRelevant(boolean benchmarkRelevant) {
        this.benchmarkRelevant = benchmarkRelevant;
    }

    public int getBulkPackingActiveStockType() {
        return bulkPackingActiveStockType;
    }

    public void setBulkPackingActiveStockType(int bulkPackingActiveStockType) {
        this.bulkPackingActiveStockType = bulkPackingActiveStockType;
    }

    public boolean isChargeLossForPool() {
        return chargeLossForPool;
    }

    public void setChargeLossForPool(boolean chargeLossForPool) {
        this.chargeLossForPool = chargeLossForPool;
    }

    public boolean isCleanRoomBatchPairScan() {
        return cleanRoomBatchPairScan;
    }

    public void setCleanRoomBatchPairScan(boolean cleanRoomBatchPairScan) {
        this.cleanRoomBatchPairScan = cleanRoomBatchPairScan;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public CodeTapePlacement getCodeTapePlacement() {
        return codeTapePlacement;
    }

    public void setCodeTapePlacement(CodeTapePlacement codeTapePlacement) {
        this.codeTapePlacement = codeTapePlacement;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public int getConfirmProductOnPda() {
        return confirmProductOnPda;
    }

    public void setConfirmProductOnPda(int confirmProductOnPda) {
        this.confirmProductOnPda = confirmProductOnPda;
    }

    public TurnoverGroup getCorrectionsTurnoverGroup() {
        return correctionsTurnoverGroup;
    }

    public void setCorrectionsTurnoverGroup(TurnoverGroup correctionsTurnoverGroup) {
        this.correctionsTurnoverGroup = correctionsTurnoverGroup;
    }

    public boolean isCustomGarmentCharge() {
        return customGarmentCharge;
    }

    public void setCustomGarmentCharge(boolean customGarmentCharge) {
        this.customGarmentCharge = customGarmentCharge;
    }

    public boolean isDefMinTurnOver() {
        return defMinTurnOver;
    }

    public void setDefMinTurnOver(boolean defMinTurnOver) {
        this.defMinTurnOver = defMinTurnOver;
    }

    public boolean isDefRecordPassive() {
        return defRecordPassive;
    }

    public void setDefRecordPassive(boolean defRecordPassive) {
        this.defRecordPassive = defRecordPassive;
    }

    public QualityGrade getDefaultMountingGrade() {
        return defaultMountingGrade;
    }

    public void setDefaultMountingGrade(QualityGrade defaultMountingGrade) {
        this.defaultMountingGrade = defaultMountingGrade;
    }

    public ProvisionGroup getDefaultProvisionGroup() {
        return defaultProvisionGroup;
    }

    public void setDefaultProvisionGroup(ProvisionGroup defaultProvisionGroup) {
        this.defaultProvisionGroup = defaultProvisionGroup;
    }

    public QualityGrade getDefaultQualityGrade() {
        return defaultQualityGrade;
    }

    public void setDefaultQualityGrade(QualityGrade defaultQualityGrade) {
        this.defaultQualityGrade = defaultQualityGrade;
    }

    public ResidualValueScheme getDefaultResidualValueScheme() {
        return defaultResidualValueScheme;
    }

    public void setDefaultResidualValueScheme(ResidualValueScheme defaultResidualValueScheme) {
        this.defaultResidualValueScheme = defaultResidualValueScheme;
    }

    public QualityGrade getDefaultSalesGrade() {
        return defaultSalesGrade;
    }

    public void setDefaultSalesGrade(QualityGrade defaultSalesGrade) {
        this.defaultSalesGrade = defaultSalesGrade;
    }

    public StockRoom getDefaultStockroom() {
        return defaultStockroom;
    }

    public void setDefaultStockroom(StockRoom defaultStockroom) {
        this.defaultStockroom = defaultStockroom;
    }

    public int getDeliverFromOnPickListRSC() {
        return deliverFromOnPickListRSC;
    }

    public void setDeliverFromOnPickListRSC(int deliverFromOnPickListRSC) {
        this.deliverFromOnPickListRSC = deliverFromOnPickListRSC;
    }

    public int getDeliverFromOnPickListRSCMO() {
        return deliverFromOnPickListRSCMO;
    }

    public void setDeliverFromOnPickListRSCMO(int deliverFromOnPickListRSCMO) {
        this.deliverFromOnPickListRSCMO = deliverFromOnPickListRSCMO;
    }

    public int getDeliverFromOnPickListRSCSN() {
        return deliverFromOnPickListRSCSN;
    }

    public void setDeliverFromOnPickListRSCSN(int deliverFromOnPickListRSCSN) {
        this.deliverFromOnPickListRSCSN = deliverFromOnPickListRSCSN;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDirectDeliveryToBillRelationship() {
        return directDeliveryToBillRelationship;
    }

    public void setDirectDeliveryToBillRelationship(boolean directDeliveryToBillRelationship) {
        this.directDeliveryToBillRelationship = directDeliveryToBillRelationship;
    }

    public long getEANNumber() {
        return EANNumber;
    }

    public void setEANNumber(long EANNumber) {
        this.EANNumber = EANNumber;
    }

    public EmblemProduct getEmblemProduct() {
        return emblemProduct;
    }

    public void setEmblemProduct(EmblemProduct emblemProduct) {
        this.emblemProduct = emblemProduct;
    }

    public int getExchangeMethod() {
        return exchangeMethod;
    }

    public void setExchangeMethod(int exchangeMethod) {
        this.exchangeMethod = exchangeMethod;
    }

    public Timestamp getExportDate() {
        return exportDate;
    }

    public void setExportDate(Timestamp exportDate) {
        this.exportDate = exportDate;
    }

    public boolean isExtraBag() {
        return extraBag;
    }

    public void setExtraBag(boolean extraBag) {
        this.extraBag = extraBag;
    }

    public Fabric getFabric() {
        return fabric;
    }

    public void setFabric(Fabric fabric) {
        this.fabric = fabric;
    }

    public Fabric getFabric2() {
        return fabric2;
    }

    public void setFabric2(Fabric fabric2) {
        this.fabric2 = fabric2;
    }

    public Fabric getFabric3() {
        return fabric3;
    }

    public void setFabric3(Fabric fabric3) {
        this.fabric3 = fabric3;
    }

    public FinishingCode getFinishingCode() {
        return finishingCode;
    }

    public void setFinishingCode(FinishingCode finishingCode) {
        this.finishingCode = finishingCode;
    }

    public boolean isFixedStockRoom() {
        return fixedStockRoom;
    }

    public void setFixedStockRoom(boolean fixedStockRoom) {
        this.fixedStockRoom = fixedStockRoom;
    }

    public int getFulFillmentGroup() {
        return fulFillmentGroup;
    }

    public void setFulFillmentGroup(int fulFillmentGroup) {
        this.fulFillmentGroup = fulFillmentGroup;
    }

    public boolean isGarmentSet() {
        return garmentSet;
    }

    public void setGarmentSet(boolean garmentSet) {
        this.garmentSet = garmentSet;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Intrastat getIntrastat() {
        return intrastat;
    }

    public void setIntrastat(Intrastat intrastat) {
        this.intrastat = intrastat;
    }

    public int getInvoiceColumn() {
        return invoiceColumn;
    }

    public void setInvoiceColumn(int invoiceColumn) {
        this.invoiceColumn = invoiceColumn;
    }

    public String getLegacyProductCode() {
        return legacyProductCode;
    }

    public void setLegacyProductCode(String legacyProductCode) {
        this.legacyProductCode = legacyProductCode;
    }

    public TurnoverGroup getLoanTurnoverGroup() {
        return loanTurnoverGroup;
    }

    public void setLoanTurnoverGroup(TurnoverGroup loanTurnoverGroup) {
        this.loanTurnoverGroup = loanTurnoverGroup;
    }

    public TurnoverGroup getLossTurnoverGroup() {
        return lossTurnoverGroup;
    }

    public void setLossTurnoverGroup(TurnoverGroup lossTurnoverGroup) {
        this.lossTurnoverGroup = lossTurnoverGroup;
    }

    public boolean isLotNumberRequired() {
        return lotNumberRequired;
    }

    public void setLotNumberRequired(boolean lotNumberRequired) {
        this.lotNumberRequired = lotNumberRequired;
    }

    public MISProduct getMISProduct() {
        return MISProduct;
    }

    public void setMISProduct(MISProduct MISProduct) {
        // The parameter shadows the field, and the field has the same name as its type, so the
        // this qualifier is what makes the assignment reach the field.
        this.MISProduct = MISProduct;
    }

    public double getMMPDefaultPercentage() {
        return MMPDefaultPercentage;
    }

    public void setMMPDefaultPercentage(double MMPDefaultPercentage) {
        this.MMPDefaultPercentage = MMPDefaultPercentage;
    }

    public int getMaterialLossProtection() {
        return materialLossProtection;
    }

    public void setMaterialLossProtection(int materialLossProtection) {
        this.materialLossProtection = materialLossProtection;
    }

    public int getMaterialMaintenanceProtection() {
        return materialMaintenanceProtection;
    }

    public void setMaterialMaintenanceProtection(int materialMaintenanceProtection) {
        this.materialMaintenanceProtection = materialMaintenanceProtection;
    }

    public int getMaxCartQty() {
        return maxCartQty;
    }

    public void setMaxCartQty(int maxCartQty) {
        this.maxCartQty = maxCartQty;
    }

    public int getMaxQtyToDeliver() {
        return maxQtyToDeliver;
    }

    public void setMaxQtyToDeliver(int maxQtyToDeliver) {
        this.maxQtyToDeliver = maxQtyToDeliver;
    }

    public int getMaxWashes() {
        return maxWashes;
    }

    public void setMaxWashes(int maxWashes) {
        this.maxWashes = maxWashes;
    }

    public int getMaximumNumberOfRepairs() {
        return maximumNumberOfRepairs;
    }

    public void setMaximumNumberOfRepairs(int maximumNumberOfRepairs) {
        this.maximumNumberOfRepairs = maximumNumberOfRepairs;
    }

    public int getMinApprovalQty() {
        return minApprovalQty;
    }

    public void setMinApprovalQty(int minApprovalQty) {
        this.minApprovalQty = minApprovalQty;
    }

    public int getMinQtyToDeliver() {
        return minQtyToDeliver;
    }

    public void setMinQtyToDeliver(int minQtyToDeliver) {
        this.minQtyToDeliver = minQtyToDeliver;
    }

    public double getMinimumTurnAround() {
        return minimumTurnAround;
    }

    public void setMinimumTurnAround(double minimumTurnAround) {
        this.minimumTurnAround = minimumTurnAround;
    }

    public boolean isModel() {
        return model;
    }

    public void setModel(boolean model) {
        this.model = model;
    }

    public boolean isMountingProduct() {
        return mountingProduct;
    }

    public void setMountingProduct(boolean mountingProduct) {
        this.mountingProduct = mountingProduct;
    }

    public MRPCode getMrpCode() {
        return mrpCode;
    }

    public void setMrpCode(MRPCode mrpCode) {
        this.mrpCode = mrpCode;
    }

    public MUAProductImage getMyUniformAssistantImage() {
        return myUniformAssistantImage;
    }

    public void setMyUniformAssistantImage(MUAProductImage myUniformAssistantImage) {
        this.myUniformAssistantImage = myUniformAssistantImage;
    }

    public Integer getNoOfWashesNoCheckPoint() {
        return noOfWashesNoCheckPoint;
    }

    /**
     * Accepts null, which clears the value rather than storing 0.
     */
    public void setNoOfWashesNoCheckPoint(Integer noOfWashesNoCheckPoint) {
        this.noOfWashesNoCheckPoint = noOfWashesNoCheckPoint;
    }

    public boolean isOccupancyRelated() {
        return occupancyRelated;
    }

    public void setOccupancyRelated(boolean occupancyRelated) {
        this.occupancyRelated = occupancyRelated;
    }

    public int getOptimaFactor() {
        return optimaFactor;
    }

    public void setOptimaFactor(int optimaFactor) {
        this.optimaFactor = optimaFactor;
    }

    public int getOrPackContentsAllowed() {
        return orPackContentsAllowed;
    }

    public void setOrPackContentsAllowed(int orPackContentsAllowed) {
        this.orPackContentsAllowed = orPackContentsAllowed;
    }

    public boolean isPack() {
        return pack;
    }

    public void setPack(boolean pack) {
        this.pack = pack;
    }

    public int getPackType() {
        return packType;
    }

    public void setPackType(int packType) {
        this.packType = packType;
    }

    public double getPackVolumeUnits() {
        return packVolumeUnits;
    }

    public void setPackVolumeUnits(double packVolumeUnits) {
        this.packVolumeUnits = packVolumeUnits;
    }

    public short getPackingAmount() {
        return packingAmount;
    }

    public void setPackingAmount(short packingAmount) {
        this.packingAmount = packingAmount;
    }

    public int getPackingGroup() {
        return packingGroup;
    }

    public void setPackingGroup(int packingGroup) {
        this.packingGroup = packingGroup;
    }

    public int getPackingProductType() {
        return packingProductType;
    }

    public void setPackingProductType(int packingProductType) {
        this.packingProductType = packingProductType;
    }

    public int getPackingSequence() {
        return packingSequence;
    }

    public void setPackingSequence(int packingSequence) {
        this.packingSequence = packingSequence;
    }

    public Product getParentProduct() {
        return parentProduct;
    }

    public void setParentProduct(Product parentProduct) {
        this.parentProduct = parentProduct;
    }

    public int getPercentageFirstDelivery() {
        return percentageFirstDelivery;
    }

    public void setPercentageFirstDelivery(int percentageFirstDelivery) {
        this.percentageFirstDelivery = percentageFirstDelivery;
    }

    /**
     * Returns the stored list itself, or null when it was never set; there is no per-plant lookup
     * method, so callers search the list themselves.
     */
    public List<PlantProductSettings> getPlantsProductSetting() {
        return plantsProductSetting;
    }

    public void setPlantsProductSetting(List<PlantProductSettings> plantsProductSetting) {
        this.plantsProductSetting = plantsProductSetting;
    }

    public ProductInfo getProdInfoCertificates() {
        return prodInfoCertificates;
    }

    public void setProdInfoCertificates(ProductInfo prodInfoCertificates) {
        this.prodInfoCertificates = prodInfoCertificates;
    }

    public ProductInfo getProdInfoInternalMeasurementTable() {
        return prodInfoInternalMeasurementTable;
    }

    public void setProdInfoInternalMeasurementTable(ProductInfo prodInfoInternalMeasurementTable) {
        this.prodInfoInternalMeasurementTable = prodInfoInternalMeasurementTable;
    }

    public ProductInfo getProdInfoMiscellaneous() {
        return prodInfoMiscellaneous;
    }

    public void setProdInfoMiscellaneous(ProductInfo prodInfoMiscellaneous) {
        this.prodInfoMiscellaneous = prodInfoMiscellaneous;
    }

    public ProductInfo getProdInfoProductDataSheetExtern() {
        return prodInfoProductDataSheetExtern;
    }

    public void setProdInfoProductDataSheetExtern(ProductInfo prodInfoProductDataSheetExtern) {
        this.prodInfoProductDataSheetExtern = prodInfoProductDataSheetExtern;
    }

    public ProductInfo getProdInfoProductDataSheetIntern() {
        return prodInfoProductDataSheetIntern;
    }

    public void setProdInfoProductDataSheetIntern(ProductInfo prodInfoProductDataSheetIntern) {
        this.prodInfoProductDataSheetIntern = prodInfoProductDataSheetIntern;
    }

    public ProductInfo getProdInfoTechnicalSketches() {
        return prodInfoTechnicalSketches;
    }

    public void setProdInfoTechnicalSketches(ProductInfo prodInfoTechnicalSketches) {
        this.prodInfoTechnicalSketches = prodInfoTechnicalSketches;
    }

    public ProductBM6 getProductBM6() {
        return productBM6;
    }

    public void setProductBM6(ProductBM6 productBM6) {
        this.productBM6 = productBM6;
    }

    public boolean isProductDefined() {
        return productDefined;
    }

    public void setProductDefined(boolean productDefined) {
        this.productDefined = productDefined;
    }

    public ProductDetailMicross getProductDetailMicross() {
        return productDetailMicross;
    }

    public void setProductDetailMicross(ProductDetailMicross productDetailMicross) {
        this.productDetailMicross = productDetailMicross;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
    }

    public ProductORPack getProductORPack() {
        return productORPack;
    }

    public void setProductORPack(ProductORPack productORPack) {
        this.productORPack = productORPack;
    }

    public ProductRanking getProductRanking() {
        return productRanking;
    }

    public void setProductRanking(ProductRanking productRanking) {
        this.productRanking = productRanking;
    }

    public ProductSortGroup getProductSortGroup() {
        return productSortGroup;
    }

    public void setProductSortGroup(ProductSortGroup productSortGroup) {
        this.productSortGroup = productSortGroup;
    }

    public int getPutUpType() {
        return putUpType;
    }

    public void setPutUpType(int putUpType) {
        this.putUpType = putUpType;
    }

    public boolean isRecordPassiveStock() {
        return recordPassiveStock;
    }

    public void setRecordPassiveStock(boolean recordPassiveStock) {
        this.recordPassiveStock = recordPassiveStock;
    }

    public RegistrationUnit getRegistrationUnit() {
        return registrationUnit;
    }

    public void setRegistrationUnit(RegistrationUnit registrationUnit) {
        this.registrationUnit = registrationUnit;
    }

    public StringBuilder getRemark() {
        return remark;
    }

    public void setRemark(StringBuilder remark) {
        this.remark = remark;
    }

    public StringBuilder getRemarkForWeb() {
        return remarkForWeb;
    }

    public void setRemarkForWeb(StringBuilder remarkForWeb) {
        this.remarkForWeb = remarkForWeb;
    }

    public TurnoverGroup getRentNotRetTurnoverGroup() {
        return rentNotRetTurnoverGroup;
    }

    public void setRentNotRetTurnoverGroup(TurnoverGroup rentNotRetTurnoverGroup) {
        this.rentNotRetTurnoverGroup = rentNotRetTurnoverGroup;
    }

    public TurnoverGroup getRentTurnoverGroup() {
        return rentTurnoverGroup;
    }

    public void setRentTurnoverGroup(TurnoverGroup rentTurnoverGroup) {
        this.rentTurnoverGroup = rentTurnoverGroup;
    }

    public TurnoverGroup getReplacementTurnoverGroup() {
        return replacementTurnoverGroup;
    }

    public void setReplacementTurnoverGroup(TurnoverGroup replacementTurnoverGroup) {
        this.replacementTurnoverGroup = replacementTurnoverGroup;
    }

    public boolean isSalesOnly() {
        return salesOnly;
    }

    public void setSalesOnly(boolean salesOnly) {
        this.salesOnly = salesOnly;
    }

    public TurnoverGroup getSalesTurnoverGroup() {
        return salesTurnoverGroup;
    }

    public void setSalesTurnoverGroup(TurnoverGroup salesTurnoverGroup) {
        this.salesTurnoverGroup = salesTurnoverGroup;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public boolean isShowOnDisMountingOrder() {
        return showOnDisMountingOrder;
    }

    public void setShowOnDisMountingOrder(boolean showOnDisMountingOrder) {
        this.showOnDisMountingOrder = showOnDisMountingOrder;
    }

    public boolean isShowOnMountingOrder() {
        return showOnMountingOrder;
    }

    public void setShowOnMountingOrder(boolean showOnMountingOrder) {
        this.showOnMountingOrder = showOnMountingOrder;
    }

    public boolean isShowOnPickListRsc() {
        return showOnPickListRsc;
    }

    public void setShowOnPickListRsc(boolean showOnPickListRsc) {
        this.showOnPickListRsc = showOnPickListRsc;
    }

    public boolean isSizeBreakDown() {
        return sizeBreakDown;
    }

    public void setSizeBreakDown(boolean sizeBreakDown) {
        this.sizeBreakDown = sizeBreakDown;
    }

    public SizeType getSizeType() {
        return sizeType;
    }

    public void setSizeType(SizeType sizeType) {
        this.sizeType = sizeType;
    }

    public int getSoilCountMethod() {
        return soilCountMethod;
    }

    public void setSoilCountMethod(int soilCountMethod) {
        this.soilCountMethod = soilCountMethod;
    }

    public String getSortAddress() {
        return sortAddress;
    }

    public void setSortAddress(String sortAddress) {
        this.sortAddress = sortAddress;
    }

    public boolean isSpecialSize() {
        return specialSize;
    }

    public void setSpecialSize(boolean specialSize) {
        this.specialSize = specialSize;
    }

    public double getSquareMeters() {
        return squareMeters;
    }

    public void setSquareMeters(double squareMeters) {
        this.squareMeters = squareMeters;
    }

    public boolean isStoreActiveStockLocation() {
        return storeActiveStockLocation;
    }

    public void setStoreActiveStockLocation(boolean storeActiveStockLocation) {
        this.storeActiveStockLocation = storeActiveStockLocation;
    }

    public Supplier getSupplier() {
        return supplier;
    }

    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
    }

    public String getSupplierProductCode() {
        return supplierProductCode;
    }

    public void setSupplierProductCode(String supplierProductCode) {
        this.supplierProductCode = supplierProductCode;
    }

    public String getSupplierProductDesc() {
        return supplierProductDesc;
    }

    public void setSupplierProductDesc(String supplierProductDesc) {
        this.supplierProductDesc = supplierProductDesc;
    }

    public boolean isSuppressOnPackingReports() {
        return suppressOnPackingReports;
    }

    public void setSuppressOnPackingReports(boolean suppressOnPackingReports) {
        this.suppressOnPackingReports = suppressOnPackingReports;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    /**
     * Returns the live list, or null until set; nothing creates it lazily.
     */
    public ArrayList<TaxGroup> getTaxGroups() {
        return taxGroups;
    }

    public void setTaxGroups(ArrayList taxGroups) {
        // The parameter is a raw ArrayList, so element types are not checked on the way in;
        // callers must supply TaxGroup elements, since any other element fails with
        // ClassCastException only when it is read as a TaxGroup.
        this.taxGroups = taxGroups;
    }

    public double getTheoreticalWeight() {
        return theoreticalWeight;
    }

    public void setTheoreticalWeight(double theoreticalWeight) {
        this.theoreticalWeight = theoreticalWeight;
    }

    public double getTotalPackWeight() {
        return totalPackWeight;
    }

    public void setTotalPackWeight(double totalPackWeight) {
        this.totalPackWeight = totalPackWeight;
    }

    public TreatmentCheckScheme getTreatmentCheckScheme() {
        return treatmentCheckScheme;
    }

    public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme) {
        this.treatmentCheckScheme = treatmentCheckScheme;
    }

    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }

    public int getUhfTagged() {
        return uhfTagged;
    }

    public void setUhfTagged(int uhfTagged) {
        this.uhfTagged = uhfTagged;
    }

    public ProductUniqueItemService getUniqueItemService() {
        return uniqueItemService;
    }

    public void setUniqueItemService(ProductUniqueItemService uniqueItemService) {
        this.uniqueItemService = uniqueItemService;
    }

    public boolean isUniquePoolItem() {
        return uniquePoolItem;
    }

    public void setUniquePoolItem(boolean uniquePoolItem) {
        this.uniquePoolItem = uniquePoolItem;
    }

    public boolean isUseGradeCategoryDefect() {
        return useGradeCategoryDefect;
    }

    public void setUseGradeCategoryDefect(boolean useGradeCategoryDefect) {
        this.useGradeCategoryDefect = useGradeCategoryDefect;
    }

    public float getVolumeUnits() {
        return volumeUnits;
    }

    public void setVolumeUnits(float volumeUnits) {
        this.volumeUnits = volumeUnits;
    }

    public TurnoverGroup getWashCOGTurnoverGroup() {
        return washCOGTurnoverGroup;
    }

    public void setWashCOGTurnoverGroup(TurnoverGroup washCOGTurnoverGroup) {
        this.washCOGTurnoverGroup = washCOGTurnoverGroup;
    }

    public TurnoverGroup getWashTurnoverGroup() {
        return washTurnoverGroup;
    }

    public void setWashTurnoverGroup(TurnoverGroup washTurnoverGroup) {
        this.washTurnoverGroup = washTurnoverGroup;
    }

    public WashingProcess getWashingProcess() {
        return washingProcess;
    }

    public void setWashingProcess(WashingProcess washingProcess) {
        this.washingProcess = washingProcess;
    }

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }

    public boolean isDefAutoReplacement() {
        return defAutoReplacement;
    }

    public void setDefAutoReplacement(boolean defAutoReplacement) {
        this.defAutoReplacement = defAutoReplacement;
    }

    public void addProductSize(ProductSize productSize) {
        // Creates the list on first use, so a product built without sizes returns null from
        // getAllProductSizes until a size is added or a list is set.
        if (allProductSizes == null) {
            allProductSizes = new ArrayList<>();
        }
        // Appends without checking for duplicates or null and keeps call order; if the list came
        // from setAllProductSizes and does not support add, as with one from List.of, this throws
        // UnsupportedOperationException.
        allProductSizes.add(productSize);
    }

    public void addProductFinishingMethod(ProductFinishingMethod productFinishingMethod) {
        // Creates the list on first use; the untyped ArrayList behaves the same as a typed one at
        // run time because generic types are erased.
        if (allProductFinishingMethods == null) {
            allProductFinishingMethods = new ArrayList();
        }
        // Appends as given, so the same finishing method added twice appears twice.
        allProductFinishingMethods.add(productFinishingMethod);
    }

    /**
     * Adds the long description, replacing the one in the same language.
     */
    public void addLongDescription(DescriptionObject longDescription) {
        // Created on first call, so a list left null at construction or by
        // setAllLongDescriptions(null) is handled before the scan.
        if (allLongDescriptions == null) {
            allLongDescriptions = new ArrayList<>();
        }
        // An index loop, so the matching slot can be replaced in place with set and keep its
        // position; with entries for English a and German b, adding English c gives English c and
        // German b in the same order, while adding French d then appends a third entry.
        for (int i = 0; i < allLongDescriptions.size(); i++) {
            DescriptionObject d = allLongDescriptions.get(i);
            // Null entries are skipped and a null argument never matches, so a null argument is
            // appended; languages are compared with Objects.equals, so two null languages count as
            // the same language.
            if (d != null && longDescription != null && Objects.equals(d.getLanguage(), longDescription.getLanguage())) {
                allLongDescriptions.set(i, longDescription);
                // Stops at the first match, so if a list given to the setter already held two
                // entries in one language, only the earlier one is replaced.
                return;
            }
        }
        // Reached when no entry shares the language, including when the list was only just created
        // empty.
        allLongDescriptions.add(longDescription);
    }

    /**
     * The long description in the given language, or null.
     */
    public DescriptionObject getLongDescription(Language language) {
        // A null list means no long descriptions were ever added or set, and it is reported the
        // same way as no match.
        if (allLongDescriptions == null) {
            return null;
        }
        // Returns the first entry whose language equals the argument; passing null finds an entry
        // whose own language is null, if there is one.
        for (DescriptionObject d : allLongDescriptions) {
            if (d != null && Objects.equals(d.getLanguage(), language)) {
                return d;
            }
        }
        return null;
    }

    public void removeAllDescriptions() {
        // Replaces the inherited description collection with a new empty list through
        // setAllDescriptions; allLongDescriptions and the description string are left as they are.
        setAllDescriptions(new ArrayList<>());
    }

    /**
     * The modification group with the given sequence number (1 to 3), or null.
     */
    public ModificationGroup getModificationGroup(short sequenceNumber) {
        // Null when modification groups were never set; with no adder, nothing creates this list
        // here.
        if (allModificationGroups == null) {
            return null;
        }
        for (ProductModificationGroup pmg : allModificationGroups) {
            // Returns the first group whose sequence number equals the argument; each entry is
            // dereferenced, so a null entry throws NullPointerException, and a number that is not
            // present, such as 4, gives null.
            if (pmg.getSequenceNumber() == sequenceNumber) {
                // The ProductModificationGroup is returned as a ModificationGroup, so callers see
                // only that type's methods unless they cast.
                return pmg;
            }
        }
        return null;
    }
}
