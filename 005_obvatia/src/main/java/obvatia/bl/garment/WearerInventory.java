package obvatia.bl.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOActive;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.ABSDateUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Table WearerInventory.
 */

public class WearerInventory extends PersistentObject implements IPOChild ,IPOActive
{
    // Constants.
    public static final int SWING_SUIT_NO_CHARGE = 0;
    public static final int SWING_SUIT_CHARGE_NEXT_INVOICE = 1;
    public static final int SWING_SUIT_CHARGED = 2;

    /**
     * Marker value for oldMaxInventory and oldChangesPerWeek meaning no previous value is
     * recorded.
     */
    public static final int MAX_INVENTORY_LEAVE_UNCHANGED = -1;
    public static final int MAX_INVENTORY_DECREASE = 2;
    
    /**
     * Property names, presumably used by callers for field lookup or mapping.
     */
    public static final String MAXINVENTORY = "maxInventory";
    public static final String FREE_OF_CHARGE_QTY = "freeOfChargeQty";
    public static final String CIRCINVENTORY = "circInventory";
    public static final String CHANGESPERWEEK = "changesPerWeek";
    public static final String WEAREREMPLOYMENT = "wearerEmployment";
    public static final String WEARERINVENTORY = "wearerInventory";
    public static final String PRODUCT = "product";
    public static final String FINISHINGMETHOD = "finishingMethod";
    public static final String SIZEDEFINITION = "sizeDefinition";
    public static final String SPECIALGRADE = "specialGrade";
    public static final String EMBLEMTEMPLATE = "emblemTemplate";
    public static final String MAXFREEOFCHARGE = "maxFreeOfCharge";
    public static final String DATEACTIVE = "dateActive";
    public static final String DATEINACTIVE = "dateInactive";
    public static final String SWINGSUITSTATUS = "swingSuitStatus";
    public static final String SEASON = "season";
    public static final String RETURNEDQTY = "returnedQty";
    public static final String TEMPORARYMAXINVENTORY = "temporaryMaxInventory";
    public static final String REPLACEMENTWORKORDER = "replacementWorkOrder";
    public static final String QTYTOBERETURNEDREPLACEMENT = "qtyToBeReturnedReplacement";
    public static final String QTYTOBERETURNEDDECREASEMAX = "qtyToBeReturnedDecreaseMax";
    public static final String TEMPORARYRENTSTOPSTARTDATE = "temporaryRentStopStartDate";
    public static final String TEMPORARYRENTSTOPENDDATE = "temporaryRentStopEndDate";
    public static final String TOTALMAXINVENTORY = "totalmaxInventory";
    public static final String TOTALCIRCINVENTORY = "totalcircInventory";
    public static final String ISSUEDQUIT = "issuedQuit";
    public static final String LOADDEPARTMENTINFO = "loadDepartmentInfo";
    public static final String WEAREREMPLOYMENTID = "weareremployment_id";

    /**
     * Values for selectFlagReturn, choosing which items are returned first.
     */
    public static final int FIRST_SCANNED_ITEMS = 1;
    public static final int OLDEST_ITEMS = 2;
    public static final int NEWEST_ITEMS = 3;
    public static final int MOST_WASHED_ITEMS = 4;
    public static final int LEAST_WASHED_ITEMS = 5;
    public static final int NOT_SCANNED_MOST_RECENTLY_ITEMS = 6;
    
    /**
     * Selects whether loss charges use circulating or maximum inventory.
     */
    public static final int LOSS_CHARGE_IS_BASED_ON_CIRC_INV = 1;
    public static final int LOSS_CHARGE_IS_BASED_ON_MAX_INV = 2;
    
	public static final int STATUS_WARNING = 2;
	public static final int STATUS_ACTIVE = 1;

    public boolean hasFlagReturnOldestOrNewestItems(){
        // True only for the OLDEST_ITEMS or NEWEST_ITEMS selection. The other selection modes
        // return false.
        return ((getSelectFlagReturn()==OLDEST_ITEMS) || (getSelectFlagReturn()==NEWEST_ITEMS));
    }

    private int maxInventory;
    private int maxFreeOfCharge;
	private int freeOfChargeQty;
    private int circInventory;
    private int changesPerWeek;
    private WearerEmployment wearerEmployment;
    private Product product;
    private FinishingMethod finishingMethod;
    private SizeDefinition sizeDefinition;
    private QualityGrade specialGrade;
    private EmblemTemplate emblemTemplate;
    /**
     * The date fields are transient and are serialized by hand in writeObject and readObject.
     */
    private transient java.sql.Date dateActive;
    private transient java.sql.Date dateInActive;
    private short swingSuitStatus;
    private ArrayList allModifications;
    /**
     * Elements are IPOPrice.
     */
    private List defaultPrices; /** IPOPrice */
    private IPOPrice actualPrice;
	/**
	 * Overwritten with 'I' by fillDefaultValues during construction.
	 */
	private char dbFlag = 'X';
    private Season season;
    private int returnedQty;
    private int lossChargedQty;
	private int qtyToBeReturnedReplacement;
	private int qtyToBeReturnedDecreaseMax;
    private transient java.sql.Date temporaryRentStopStartDate;
    private transient java.sql.Date temporaryRentStopEndDate;
    private String remark;
    private int dispensecredit;
    private boolean personalizedGarment;
    private WorkOrder workorder;
    private transient Date lossChargeDate;
    private InvoiceLineProduct lossChargeInvoiceLine;
    private InvoiceLineProduct lossChargeMaxInvoiceLine;
    private InvoiceLineProduct dummyLossChargeInvoiceLine;
    private InvoiceLineProduct decreaseLossChargeInvoiceLine;
    
    /**
     * Elements are WearerInventoryCredit.
     */
    private ArrayList credits; //WearerInventoryCredit
	private long issuedQuit;
	private transient Date dummyFlagStartDate;
    private transient Date dummyFlagDecreaseStartDate;
   
	private boolean reactivate;
	
    private int deliveredQtyPerInventory;
    private int circInvCOG;
    private int circInvLease;
    
    private Product newProduct;
    private SizeDefinition newSizeDefinition;
    private int selectFlagReturn;
    
    private boolean continueUpdate;
    private int remove;
    
    private transient java.sql.Date startDateProductConversion;
    private String destinationProductConversionCode;
    private boolean orderViaWeb;
    private int pendingOrder;
    private int toBeOrdered;
    
    private FinishingMethod newFinishingMethod;
    
    private int numberOfSubstitutes;
    private int actualBudgetFromPLPC;
    
    private ContractPurchaseOrder contractPurchaseOrder;
    
    private ContractPurchaseOrderLine contractPurchaseOrderLine;
    
    private WearerInvoiceCategory wearerInvoiceCategory;
    private String phaseInProductCode;
    private ArrayList phaseInProductDescription; /**DescriptionObjects*/
    private String phaseInSizeCode;
    private ArrayList phaseInSizeDescription; /**DescriptionObjects*/
    private String phaseInStartDate;
    
    private boolean eligibleForWorkOrderGeneration;
    
    private int oldMaxInventory;
    private int oldChangesPerWeek;
    
    
    private String replStillToBeCharged;
    private int qtyToBeReturnedDecreaseFree;
    private boolean storeReplStillToBeCharged;
    
    private int decreaseInventory;    
    
    /**
     * Maps keyed by a Double with an Integer count. The meaning of the key is defined by the
     * callers that fill them.
     */
    private Map<Double,Integer> hashLossInactiveWearer;
    private Map<Double,Integer> hashLossInactivePLPC;
    private Map<Double,Integer> hashLossReplacement;
    private Map<Double,Integer> hashLossDecreaseInv;    
    
    private long rentStopDeactivatedByItemID;
    
	private int assignedPoolItems;
	
    private int temporaryMaxInv;
    
    private boolean maxInventoryIncreased;

    private WearerInventoryMovement movement;
    
    private int plantLossOrderedQty;

    private boolean isPlantLossProcess;
    
	private List<Long> canceledWorkOrderNumbers;


	/** Constructor for WearerInventory. */
    public WearerInventory()
    {
        // -1 is passed as the id for an instance that has not been stored yet.
        this(-1L);
    }
    
    /** Constructor for WearerInventory with id. */
    public WearerInventory(long id)
    {
        super(id);
        fillDefaultValues();
    }

    /**
     * Returns field maxInventory.
     * @return int maxInventory
     */
    public int getMaxInventory()
    {
        return maxInventory;
    }
    /**
     * Sets new value max_inventory.
     * @param maxInventory.
     */
    public void setMaxInventory(int maxInventory)
    {
        this.maxInventory = maxInventory;
    }
    /**
     * Returns field maxFreeOfCharge.
     * @return int maxFreeOfCharge
     */
    public int getMaxFreeOfCharge()
    {
        return maxFreeOfCharge;
    }
     /**
     * Sets new value max_free_of-charge
     * @param maxFreeOfCharge.
     */
    public void setMaxFreeOfCharge(int maxFreeOfCharge)
    {
        this.maxFreeOfCharge = maxFreeOfCharge;
    }
    /**
     * Returns field freeOfChargeQty.
     * @return int free charge qty
     */
    public int getFreeOfChargeQty()
    {
        return freeOfChargeQty;
    }
    /**
     * Sets new freeofcharge quantity.
     * @param fqty.
     */
    public void setFreeOfChargeQty(int fqty)
    {
		this.freeOfChargeQty=fqty;
    }
    /**
     * Returns field circInventory.
     * @return int circInventory
     */
    public int getCircInventory()
    {
        return circInventory;
    }
    /**
     * Sets new value circInventory.
     * @param circInventory.
     */
    public void setCircInventory(int circInventory)
    {
        this.circInventory = circInventory;
    }
    /**
     * Returns field changesPerWeek.
     * @return int changesPerWeek
     */
    public int getChangesPerWeek()
    {
        return changesPerWeek;
    }
    /**
     * Sets new value changesPerWeek.
     * @param changesPerWeek.
     */
    public void setChangesPerWeek(int changesPerWeek)
    {
        this.changesPerWeek = changesPerWeek;
    }
    
    /**
     * Returns field wearerEmployment.
     * @return WearerEmployment wearerEmployment
     */
    public WearerEmployment getWearerEmployment()
    {
        return wearerEmployment;
    }
    /**
     * Sets new value for field wearerEmployment.
     * @param wearerEmployment.
     */
    public void setWearerEmployment(WearerEmployment wearerEmployment)
    {
        this.wearerEmployment = wearerEmployment;
    }
    /**
     * Returns field product.
     * @return Product product
     */
    public Product getProduct()
    {
        return product;
    }
    /**
     * Sets new value for field product.
     * @param product.
     */
    public void setProduct(Product product)
    {
        this.product = product;
    }
    /**
     * Returns field finishingMethod.
     * @return FinishingMethod finishingMethod
     */
    public FinishingMethod getFinishingMethod()
    {
        return finishingMethod;
    }
    /**
     * Sets new value finishingMethod.
     * @param finishingMethod.
     */
    public void setFinishingMethod(FinishingMethod finishingMethod)
    {
        this.finishingMethod = finishingMethod;
    }
    /**
     * Returns field sizeDefinition.
     * @return SizeDefinition sizeDefinition
     */
    public SizeDefinition getSizeDefinition()
    {
        return sizeDefinition;
    }
    /**
     * Sets new value for field sizeDefinition.
     * @param sizeDefinition.
     */
    public void setSizeDefinition(SizeDefinition sizeDefinition)
    {
        this.sizeDefinition = sizeDefinition;
    }
    /**
     * Returns field specialGrade.
     * @return QualityGrade specialGrade
     */
    public QualityGrade getSpecialGrade()
    {
        return specialGrade;
    }
    /**
     * Sets new value for field specialGrade.
     * @param specialGrade.
     */
    public void setSpecialGrade(QualityGrade specialGrade)
    {
        this.specialGrade = specialGrade;
    }
    /**
     * Returns field emblemTemplate.
     * @return EmblemTemplate emblemTemplate
     */
    public EmblemTemplate getEmblemTemplate()
    {
        return emblemTemplate;
    }
    /**
     * Sets new value for field emblemTemplate.
     * @param emblemTemplate.
     */
    public void setEmblemTemplate(EmblemTemplate emblemTemplate)
    {
        this.emblemTemplate = emblemTemplate;
    }
    /**
     * Returns field dateActive.
     * @return java.sql.Date dateActive
     */
    public java.sql.Date getDateActive()
    {
        // Returns a new Date built from the stored millis, so changes a caller makes to the result
        // do not reach this object.
        return dateActive != null ? new java.sql.Date(dateActive.getTime()) : null;
    }
    /**
     * Sets new value for field dateActive.
     * @param dateActive.
     */
    public void setDateActive(java.sql.Date dateActive)
    {
        // Stores a copy of the argument rather than the caller's instance, so later changes to the
        // passed Date have no effect here.
        this.dateActive = dateActive != null ? new java.sql.Date(dateActive.getTime()) : null;
    }
    /**
     * Returns field dateInActive.
     * @return java.sql.Date dateInActive
     */
    public java.sql.Date getDateInActive()
    {
        // Returns null whenever dateActive is null, even if dateInActive holds a value. A
        // defensive copy is returned, so callers cannot change the stored date.
        return dateActive != null && dateInActive != null ? new java.sql.Date(dateInActive.getTime()) : null;
    }
    /**
     * Sets new value for field dateInActive.
     * @param dateInActive.
     */
    public void setDateInActive(java.sql.Date dateInActive)
    {
        // The inactive date is kept only while dateActive is set. A null argument is stored as
        // ABSDateUtils.getABSMaxDate(), so an open-ended inventory gets the maximum date rather
        // than null. If dateActive is still null, dateInActive is cleared whatever is passed, so
        // setDateActive must be called before this setter.
        this.dateInActive = dateActive != null 
        		? new java.sql.Date(dateInActive == null 
        			? ABSDateUtils.getABSMaxDate().getTime() 
        			: dateInActive.getTime())
        		: null;
    }
    /**
     * Returns field swingSuitStatus.
     * @return short swingSuitStatus
     */
    public short getSwingSuitStatus()
    {
        return swingSuitStatus;
    }
    /**
     * Sets new value field swingSuitStatus.
     * @param swingSuitStatus.
     */
    public void setSwingSuitStatus(short swingSuitStatus)
    {
        this.swingSuitStatus = swingSuitStatus;
    }
    /**
     * Returns the season
     * @return Season season
     */
    public Season getSeason()
    {
        return season;
    }
    /**
     * Sets the season
     * @param season
     */
    public void setSeason(Season season)
    {
        this.season=season;
    }
    /**
     * Returns field returnedQty.
     * @return int returnedQty
     */
    public int getReturnedQty()
    {
        return returnedQty;
    }
    /**
     * Sets new value for field returnedQty.
     * @param returnedQty.
     */
    public void setReturnedQty(int returnedQty)
    {
        this.returnedQty=returnedQty;
    }
    
    /**
     * 
     * @return lossChargedQty
     */
    public int getLossChargedQty()
    {
        return lossChargedQty;
    }
    /**
     * 
     * @param lossChargedQty
     */
    public void setLossChargedQty(int lossChargedQty)
    {
        this.lossChargedQty = lossChargedQty;
    }
    
    /**
     * All the changes of the wearer inventory.
     * @return ArrayList allModifications
     */
    public ArrayList<WearerInventoryModification> getAllModifications()
    {
        return allModifications;
    }
    /**
     * Sets new value for field allModifications.
     * @param allModifications.
     */
    public void setAllModifications(ArrayList allModifications)
    {
        this.allModifications=allModifications;
    }
    /**
     * Returns the modification with sequenceNumber.
     * @return WearerInventoryModification
     */
    public WearerInventoryModification getModification(short sequenceNumber)
    {
        // Returns null when the list is missing or no element has that sequence number. Every
        // element must be a WearerInventoryModification, or the cast throws. The first match wins
        // if sequence numbers repeat.
        if(allModifications == null)
            return null;
        Iterator iterator=allModifications.iterator();
        while(iterator.hasNext())
        {
            WearerInventoryModification thisModification=(WearerInventoryModification)iterator.next();
            if (thisModification.getSequenceNumber() == sequenceNumber)
                return thisModification;
        }
        return null;
    }
    
    /**
     * Returns all default prices. 
     * @return List prices
     */
    public List getDefaultPrices()
    {
        return defaultPrices;
    }
    
    /**
     * Sets all default prices.
     * @param List prices. 
     */    
    public void setDefaultPrices(List defaultPrices)
    {
        this.defaultPrices = defaultPrices;
    }
    
    
    /**
     * Returns actualPrice. 
     * @return IPOPrice actualPrice
     */
    public IPOPrice getActualPrice()
    {
        return actualPrice;
    }
    
    /**
     * Sets actualPrice.
     * @param actualPrice
     */    
    public void setActualPrice(IPOPrice actualPrice)
    {
        this.actualPrice = actualPrice;
    }
    
	/**
	 * Gets replacement quantity to be returned.
     * @return int replacement quantity
     */
    public int getQtyToBeReturnedReplacement()
    {
        return qtyToBeReturnedReplacement;
    }
    
	/**
	 * Sets replacement quantity to be returned.
	 * @param qtyToBeReturnedReplacement
	 */
	public void setQtyToBeReturnedReplacement(int qtyToBeReturnedReplacement)
	{
		this.qtyToBeReturnedReplacement=qtyToBeReturnedReplacement;
	}
    
	/**
	 * Gets decrease-max quantity to be returned.
     * @return int decrease-max quantity
     */
 	public int getQtyToBeReturnedDecreaseMax()
    {
        return qtyToBeReturnedDecreaseMax;
    }
	/**
	 * Sets decrease-max quantity to be returned.
	 * @param qtyToBeReturnedDecreaseMax
	 */
	public void setQtyToBeReturnedDecreaseMax(int qtyToBeReturnedDecreaseMax)
	{
		this.qtyToBeReturnedDecreaseMax =qtyToBeReturnedDecreaseMax;
	}
	
    /**
     * Gets temporary rent stop start date.
     * @return temporary rent stop start date
     */
    public java.sql.Date getTemporaryRentStopStartDate()
    {
        return temporaryRentStopStartDate != null ? new java.sql.Date(temporaryRentStopStartDate.getTime()) : null;
    }
    
    /**
     * Sets temporary rent stop start date.
     * @param temporaryRentStopStartDate
     */
    public void setTemporaryRentStopStartDate(java.sql.Date temporaryRentStopStartDate)
    {
        this.temporaryRentStopStartDate = temporaryRentStopStartDate != null ? new java.sql.Date(temporaryRentStopStartDate.getTime()) : null;
    }
    
    /**
     * Gets temporary rent stop end date.
     * @return temporary rent stop end date
     */
    public java.sql.Date getTemporaryRentStopEndDate()
    {
        return temporaryRentStopEndDate != null ? new java.sql.Date(temporaryRentStopEndDate.getTime()) : null;
    }
    
    /**
     * Sets temporary rent stop end date.
     * @param temporaryRentStopEndDate
     */
    public void setTemporaryRentStopEndDate(java.sql.Date temporaryRentStopEndDate)
    {
        this.temporaryRentStopEndDate = temporaryRentStopEndDate != null ? new java.sql.Date(temporaryRentStopEndDate.getTime()) : null;
    }
    
    /**
     * Sets remark for this wearer inventory.
     * @param remark
     */
    public void setRemark(String remark)
    {
        this.remark=remark;
    }
    
    /**
     * Returns remark for this wearer inventory.
     * @return return remark
     */
    public String getRemark()
    {
        return this.remark;
    }
    
    /**
     * Sets dispense Credit flag for this wearer inventory.
     * @param dispensecredit
     */
    public void setDispenseCredit(int dispensecredit)
    {
        this.dispensecredit=dispensecredit;
    }
    
    /**
     * Returns dispense Credit flag for this wearer inventory.
     * @return return dispense Credit flag for this wearer inventory
     */
    public int getDispenseCredit()
    {
        return dispensecredit;
    }
    
    /**
     * Sets personalized garment flag 
     * @param personalizedGarment
     */
    public void setPersonalizedGarment(boolean personalizedGarment)
    {
        this.personalizedGarment=personalizedGarment;
    }
    
    /**
     * Returns personalized garment flag 
     * @return personalized garment flag
     */
    public boolean isPersonalizedGarment()
    {
        return personalizedGarment;
    }
    
    /**
     * Sets work order
     * @param work order
     */
    public void setWorkOrder(WorkOrder wo)
    {
    	workorder = wo;
    }    

    /**
     * Returns work order
     * @return work order
     */
    public WorkOrder getWorkOrder()
    {
    	return workorder;
    } 
    
    /**
     * 
     * @param reactivate
     */
    public void setReactivate(boolean reactivate)
    {
        this.reactivate = reactivate;
    }
    
    /**
     * 
     * @return reactivate
     */
    public boolean isReactivate()
    {
        return reactivate;
    }
    
    /**
     * Fill default Values for new WearerInventory
     */
    public void fillDefaultValues()
    {
        maxInventory = 0;
        maxFreeOfCharge = 0;
		freeOfChargeQty = 0;
        circInventory = 0;
        changesPerWeek = 0;
        issuedQuit = 0;
        wearerEmployment = null;
        product = null;
        finishingMethod = null;
        sizeDefinition = null;
        specialGrade = null;
        emblemTemplate = null;
        maxFreeOfCharge = 0;
        dateActive = null;
        dateInActive = null;
        swingSuitStatus = SWING_SUIT_NO_CHARGE;
        season = null;
        returnedQty = 0;
        lossChargedQty = 0;
        // Replaces the field initializer 'X', because the constructor always runs this method.
        dbFlag = 'I';
        reactivate = false;
        qtyToBeReturnedReplacement= 0;
        qtyToBeReturnedDecreaseMax= 0;
        qtyToBeReturnedDecreaseFree = 0;
        temporaryRentStopStartDate = null;
        temporaryRentStopEndDate = null;
        // remark starts as an empty string, not null.
        remark= "";
        dispensecredit = 0;
        personalizedGarment= true;
        workorder = null;
        lossChargeDate = null;
        lossChargeInvoiceLine = null;
        lossChargeMaxInvoiceLine = null;
        credits = null;
        deliveredQtyPerInventory = 0;
        circInvCOG = 0;
        circInvLease = 0;
        remove = 0;
        // oldMaxInventory and oldChangesPerWeek start at MAX_INVENTORY_LEAVE_UNCHANGED (-1), which
        // marks them as not yet set.
        oldMaxInventory = MAX_INVENTORY_LEAVE_UNCHANGED;
        oldChangesPerWeek = MAX_INVENTORY_LEAVE_UNCHANGED;
        replStillToBeCharged = null;
        storeReplStillToBeCharged = false; 
        decreaseInventory = 0;
        
        // hashLossReplacement and hashLossDecreaseInv are not reset here and keep any earlier
        // value.
        hashLossInactiveWearer = null;
        hashLossInactivePLPC = null;
        temporaryMaxInv = 0;     
        this.setMaxInventoryIncreased(false);
    }
    
    /**
	 * Returns the issuedQuit value.
	 * @return the issuedQuit value as long 
	 */
	public long getIssuedQuit()
	{
	    return issuedQuit;
	}

	/**
	 * Sets the issuedQuit value.
	 * @param issuedQuit is the issued quit value
	 */
	public void setIssuedQuit(long issuedQuit)
	{
	    this.issuedQuit= issuedQuit;
	}
	
    /**
     * Returns a copy of the object with circulating, free-of-charge, replacement
     * and temporary max quantities reset to zero.
     * @return a copy of the object 
     */
    public PersistentObject makeCopy()
    {
        WearerInventory copy = (WearerInventory) super.makeCopy();
        copy.setCircInventory(0);
        copy.setFreeOfChargeQty(0);
        copy.setQtyToBeReturnedReplacement(0);
        copy.setTemporaryMaxInventory(0);
        return copy;
    }

    /**
     * The string version of the object.
     * @return string version of the object
     */
    public String toString()
    {
        return ("WearerInventory: " 
            + "ID=" + getID() + "," 
            + "maxInventory=" + maxInventory + "," 
            + "maxFreeOfCharge=" + maxFreeOfCharge + "," 
			+ "freeOfChargeQty="+freeOfChargeQty + ","
            + "circInventory=" + circInventory + "," 
            + "changesPerWeek=" + changesPerWeek + "," 
            + "wearerEmployment=" + (wearerEmployment == null ? "null" : String.valueOf(wearerEmployment.getID())) + "," 
            + "product=" + (product == null ? "null" : String.valueOf(product.getID())) + "," 
            + "finishingMethod=" + (finishingMethod == null ? "null" : String.valueOf(finishingMethod.getID())) + "," 
            + "sizeDefinition=" + (sizeDefinition == null ? "null" : String.valueOf(sizeDefinition.getID())) + "," 
            + "specialGrade=" + (specialGrade == null ? "null" : String.valueOf(specialGrade.getID())) + "," 
            + "emblemTemplate=" + (emblemTemplate == null ? "null" : String.valueOf(emblemTemplate.getID())) + "," 
            + "swingSuitStatus=" + swingSuitStatus + "," 
            + "dbFlag=" + dbFlag + "," 
            + "season=" + (season == null ? "null" : String.valueOf(season.getID())) + "," 
            + "workorder=" + (workorder == null ? "null" : workorder.toString()) + ","
            + "returnedQty=" + returnedQty + "," 
            + "qtyToBeReturnedReplacement=" + qtyToBeReturnedReplacement + "," 
            + "qtyToBeReturnedDecreaseMax=" + qtyToBeReturnedDecreaseMax + "," 
            + "qtyToBeReturnedDecreaseFree=" + qtyToBeReturnedDecreaseFree + ","
            + "temporaryMaxInventory=" + temporaryMaxInv 
        );
    }
    
    /**
     * Returns the database flag
     * @return database flag
     */
    public char getDbFlag()
    {
    	return this.dbFlag;
    }
    
    /**
     * Sets the database flag
     * @param dbflag
     */
    public void setDbFlag(char dbFlag)
    {
    	this.dbFlag=dbFlag;
    }
        
    /**
     * Returns the dummyFlagStartDate.
     * @return the dummyFlagStartDate value as java.sql.Date 
     */
    public java.sql.Date getDummyFlagStartDate()
	{
		return dummyFlagStartDate!=null? new java.sql.Date(dummyFlagStartDate.getTime()):null;
	}
    
    /**
	 * Sets the dummyFlagStartDate value.
	 * @param dummyFlagStartDate is the dummyFlagStartDate value
	 */
    public void setDummyFlagStartDate(java.sql.Date dummyFlagStartDate)
	{
		this.dummyFlagStartDate = dummyFlagStartDate!=null?new java.sql.Date(dummyFlagStartDate.getTime()):null;
	}
	
    /** 
     * Writes the transient date fields to the output stream
     */
    private synchronized void writeObject(ObjectOutputStream s) throws IOException
    {
        // Date fields are transient, so after the default fields are written each one is appended
        // as a long in a fixed order: dateActive, dateInActive, temporaryRentStopStartDate,
        // temporaryRentStopEndDate, dummyFlagStartDate, dummyFlagDecreaseStartDate,
        // lossChargeDate, startDateProductConversion. readObject must read them back in exactly
        // this order.
        s.defaultWriteObject();
        s.writeLong(ABSDateUtils.fromDateToLong(dateActive));
        s.writeLong(ABSDateUtils.fromDateToLong(dateInActive));
        s.writeLong(ABSDateUtils.fromDateToLong(temporaryRentStopStartDate));
        s.writeLong(ABSDateUtils.fromDateToLong(temporaryRentStopEndDate));
        s.writeLong(ABSDateUtils.fromDateToLong(dummyFlagStartDate));
        s.writeLong(ABSDateUtils.fromDateToLong(dummyFlagDecreaseStartDate));
        s.writeLong(ABSDateUtils.fromDateToLong(lossChargeDate));
        s.writeLong(ABSDateUtils.fromDateToLong(startDateProductConversion));
    }

    /** 
     * Reads the transient date fields from the input stream
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        // Reads the eight longs in the same order writeObject wrote them. Adding, removing or
        // reordering a date field here without the same change in writeObject shifts every later
        // value into the wrong field.
        s.defaultReadObject();
        dateActive = ABSDateUtils.fromLongToDate(s.readLong());
        dateInActive = ABSDateUtils.fromLongToDate(s.readLong());
        temporaryRentStopStartDate = ABSDateUtils.fromLongToDate(s.readLong());
        temporaryRentStopEndDate = ABSDateUtils.fromLongToDate(s.readLong());
        dummyFlagStartDate = ABSDateUtils.fromLongToDate(s.readLong());
        dummyFlagDecreaseStartDate = ABSDateUtils.fromLongToDate(s.readLong());
        lossChargeDate = ABSDateUtils.fromLongToDate(s.readLong());
        startDateProductConversion = ABSDateUtils.fromLongToDate(s.readLong());
    }

    /**
     * 
     * @return lossChargeDate
     */
    public Date getLossChargeDate()
    {
        return lossChargeDate != null ? new Date(lossChargeDate.getTime()) : null;
    }
    
    /**
     * 
     * @param lossChargeDate
     */
    public void setLossChargeDate(Date lossChargeDate)
    {
        this.lossChargeDate = lossChargeDate != null ? new Date(lossChargeDate.getTime()) : null;
    }
    
    /**
     * 
     * @return lossChargeInvoiceLine
     */
    public InvoiceLineProduct getLossChargeInvoiceLine()
    {
        return lossChargeInvoiceLine;
    }
    
    /**
     * 
     * @param lossChargeInvoiceLine
     */
    public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine)
    {
        this.lossChargeInvoiceLine = lossChargeInvoiceLine;
    }
    
    /**
     * 
     * @param credits
     */
    public void setAllWearerInventoryCredits(ArrayList credits)
    {
        this.credits = credits;
    }
    
    /**
     * 
     * @return credits
     */
    public ArrayList getAllWearerInventoryCredits()
    {
        return credits;
    }
    
    /***
     *  Checks the wearer inventory is active
     ***/
    public boolean isActive() 
    {
    	java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
   	 	// Not active yet when the activation date is after today.
   	 	if(ABSDateUtils.compareSQLDates(dateActive,currentDate)> 0)
            return false;
        // No longer active once today is after the inactive date, so the inactive date itself
        // still counts as active.
        if(ABSDateUtils.compareSQLDates(currentDate,dateInActive)> 0)
            return false;
        return true;
    }       
    
    /***
     *  Checks the wearer inventory is active includes future dates
     ***/
    public boolean isActiveIncludingFuture()
    {
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        if(ABSDateUtils.compareSQLDates(currentDate,dateInActive)> 0)
            return false;
        return true;
    }
    
    /***
     *  Checks the wearer inventory is active with an activation date before today
     ***/
    public boolean isActiveIncludingToday()
    {
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        // Uses >= rather than >, so an inventory activated today is not active here. Only
        // activation dates strictly before today pass.
        if(ABSDateUtils.compareSQLDates(dateActive,currentDate)>= 0) {
            return false;
        }
        if(ABSDateUtils.compareSQLDates(currentDate,dateInActive)> 0) {
            return false;
        }
        return true;
    }

	/**
	 * True only while today is strictly before the inactive date, so on the inactive date itself
	 * ordering is no longer possible. Needs dateInActive to be non-null, or the call throws a
	 * NullPointerException.
	 */
	public boolean canBeOrdered() {
    	return LocalDate.now().isBefore(dateInActive.toLocalDate());
	}
    
    /***
	*  Sets the deliveredQtyPerInventory
	*  @param qty
	***/
	public void setDeliveredQtyPerInventory(int qty)
	{
		deliveredQtyPerInventory = qty;
	}
	
	/***
	*  Gets the deliveredQtyPerInventory
	*  @return int deliveredQtyPerInventory
	***/
	public int getDeliveredQtyPerInventory()
	{
		return deliveredQtyPerInventory;
	}
	
	/***
	*  Sets the Inventory Count of COG
	*  @param int qty
	***/
	public void setCircInvCOG(int qty)
	{
		circInvCOG = qty;
	}
	
	/***
	*  Gets the Inventory Count of COG
	*  @return qty 
	***/
	public int getCircInvCOG()
	{
		return circInvCOG;
	}
	
	/***
	*  Sets the Inventory Count of LEASE
	*  @param int qty
	***/
	public void setCircInvLease(int qty)
	{
		circInvLease =qty;
	}
	
	/***
	*  Gets the Inventory Count of LEASE
	*  @return int qty
	***/
	public int getCircInvLease()
	{
		return circInvLease;
	}
	
	/***
	*  Sets the new product
	*  @param Product newProduct
	***/
	public void setNewProduct(Product product)
	{
		this.newProduct = product;
	}
	
	/***
	*  Gets the new product
	*  @return Product newProduct
	***/
	public Product getNewProduct()
	{
		return newProduct;
	}
	
	/***
	*  Sets the new sizeDefinition
	*  @param SizeDefinition newSizeDefinition
	***/
	public void setNewSizeDefinition(SizeDefinition newSizeDefinition)
	{
		this.newSizeDefinition = newSizeDefinition;
	}
	
	/***
	*  Gets the new sizeDefinition
	*  @return SizeDefinition getNewSizeDefinition
	***/
	public SizeDefinition getNewSizeDefinition()
	{
		return newSizeDefinition;
	}
	
	/** 
	 * Sets the selectReturnFlag value 
	 * @param selectReturnFlag
	 */
	public void setSelectFlagReturn(int selectReturnFlag)
	{
		selectFlagReturn=selectReturnFlag;
	}
	
	/** 
	 * Gets the selectReturnFlag 
	 * @return selectFlagReturn
	 */
	public int getSelectFlagReturn()
	{
		return selectFlagReturn;
	}
	
	/** 
	 * Sets the continueUpdate value
	 * @param continueUpdate
	 */
	public void setContinueUpdate(boolean continueUpdate)
	{
		this.continueUpdate=continueUpdate;
	}
	
	/** 
	 * Gets the continueUpdate 
	 * @return continueUpdate
	 */
	public boolean isContinueUpdate()
	{
		return continueUpdate;
	}
	
	
	/** 
	 * Sets the remove flag
	 * @param remove
	 * 
	 */
	
	public void setRemove(int remove)
	{
		this.remove=remove;
	}
	
	public int getRemove()
	{
		return remove;
	}
	
	/**
     * Sets the start date of a product conversion
     * @param date
     */
    public void setStartDateProductConversion(Date date)
    {
    	startDateProductConversion=date!=null?new Date(date.getTime()):null;
    }
    
    /**
     * Gets the start date of a product conversion
     * @return startDateProductConversion 
     */
    public Date getStartDateProductConversion()
    {
    	return startDateProductConversion!=null?new Date(startDateProductConversion.getTime()):null;
    }
	
    /**
     * Sets the destination of product conversion
     * 
     */
    public void setDestinationProductConversion(String destination)
    {
    	this.destinationProductConversionCode =destination;
    }
    
    /**
     * Gets the destination of product conversion
     * @return destinationproductconversion
     */
    public String getDestinationProductConversionCode()
    {
    	return destinationProductConversionCode;
    }
	
    /**
	 * Sets the orderviaweb flag
	 */
	public void setOrderViaWeb(boolean flag)
	{
		orderViaWeb=flag;
	}
	
	/**
	 * Gets the orderviaweb flag
	 * @return the flag
	 */
	public boolean isOrderViaWeb()
	{
		return orderViaWeb;
	}
	
	/** 
     * Sets newFinishingMethod 
     * @param newFinishingMethod
     */
    public void setNewFinishingMethod(FinishingMethod newFinishingMethod)
    {
        this.newFinishingMethod = newFinishingMethod;
    }
    
    /** 
     * Gets newFinishingMethod 
     * @return newFinishingMethod
     */
    public FinishingMethod getNewFinishingMethod()
    {
        return newFinishingMethod;
    }
	
	/**
	 * 
	 * @param pendingOrder
	 */
	public void setPendingOrder(int pendingOrder)
	{
		this.pendingOrder =  pendingOrder;
	}
	
	/**
	 * 
	 * @return pendingOrder
	 */
	public int getPendingOrder()
	{
		return pendingOrder;
	}
	
    /**
     * 
     * @param toBeOrdered
     */
    public void setToBeOrdered(int toBeOrdered)
    {
        this.toBeOrdered = toBeOrdered;
    }
    
    /**
     * 
     * @return toBeOrdered
     */
    public int getToBeOrdered()
    {
        return toBeOrdered;
    }
    
    /**
     * 
     * @param numberOfSubstitutes
     */
    public void setNumberOfSubstitutes(int numberOfSubstitutes)
    {
        this.numberOfSubstitutes = numberOfSubstitutes;
    }
    
    /**
     * 
     * @return numberOfSubstitutes
     */
    public int getNumberOfSubstitutes()
    {
        return numberOfSubstitutes;
    }
    
    /**
     * 
     * @param contractPurchaseOrderLine
     */
    public void setContractPurchaseOrderLine(ContractPurchaseOrderLine contractPurchaseOrderLine)
    {
        this.contractPurchaseOrderLine = contractPurchaseOrderLine;
    }
    
    /**
     * 
     * @return contractPurchaseOrderLine
     */
    public ContractPurchaseOrderLine getContractPurchaseOrderLine()
    {
        return contractPurchaseOrderLine;
    }
    



	/**
	 * 
	 * @param actualBudgetFromPLPC
	 */
	public void setActualBudgetFromPLPC(int actualBudgetFromPLPC)
	{
		this.actualBudgetFromPLPC=actualBudgetFromPLPC;
	}
    
	/**
	 * 
	 * @return actualBudgetFromPLPC
	 */
	public int getActualBudgetFromPLPC()
	{
		return actualBudgetFromPLPC;
	}
    



	
    /**
     * 
     * @param wearerInvoiceCategory
     */
    public void setWearerInvoiceCategory(WearerInvoiceCategory wearerInvoiceCategory)
    {
        this.wearerInvoiceCategory = wearerInvoiceCategory;
    }
    
    /**
     * 
     * @return wearerInvoiceCategory
     */
    public WearerInvoiceCategory getWearerInvoiceCategory()
    {
        return wearerInvoiceCategory;
    }
	
	 
	/**
	 * Returns phaseInProductDescription for the given language.
	 * @return phaseInProductDescription
	 */
	public DescriptionObject getPhaseInProductDescription(Language lang)
     {
        // Linear scan for the first description in the given language. Returns null when the list
        // is null, empty or has no match. The DescriptionObject created up front is never returned
        // without a match. Each element must have a non-null language, or equals throws.
        boolean found = false;
        int i = 0;
        DescriptionObject dummy = new DescriptionObject();
        while ( !found && phaseInProductDescription != null && i < phaseInProductDescription.size() )       	
        {
            dummy = (DescriptionObject)phaseInProductDescription.get(i);
            if ( dummy.getLanguage().equals(lang) )
            {
                found = true;
            }
            else
            {
                i++;
            }
        }
                    
        if ( found )
            return dummy;
        else
            return null;
     }

	/**
	 * Returns phaseInSizeDescription for the given language.
	 * @return phaseInSizeDescription
	 */
	public DescriptionObject getPhaseInSizeDescription(Language lang)
     {
        // Same lookup as getPhaseInProductDescription, applied to the size descriptions.
        boolean found = false;
        int i = 0;
        DescriptionObject dummy = new DescriptionObject();
        while ( !found && phaseInSizeDescription != null && i < phaseInSizeDescription.size() )       	
        {
            dummy = (DescriptionObject)phaseInSizeDescription.get(i);
            if ( dummy.getLanguage().equals(lang) )
            {
                found = true;
            }
            else
            {
                i++;
            }
        }
                    
        if ( found )
            return dummy;
        else
            return null;
     }

	/**
	 * Returns phaseInProductCode.
	 * @return phaseInProductCode
	 */
	public String getPhaseInProductCode()
     {
     	return phaseInProductCode;
     }
	
	/**
	 * Sets phaseInProductDescriptions.
	 * @param phaseInProductDescription
	 */
	public void setPhaseInProductDescriptions(Collection phaseInProductDescription)
     {
     	try
        {
            // An ArrayList argument is stored by reference, so later changes by the caller show
            // through here. Any other Collection fails the cast and is copied into a new ArrayList
            // instead. A null argument casts without error and is stored as null.
            this.phaseInProductDescription = (ArrayList)phaseInProductDescription;
        }
        catch (ClassCastException cce)
        {
        	this.phaseInProductDescription = new ArrayList(phaseInProductDescription.size());
        	this.phaseInProductDescription.addAll(phaseInProductDescription);
        }
     } 
	   
		


	 
		 
	 /**
	  * Sets phaseInSizeCode.
	  * @param phaseInSizeCode
	  */
	  public void setPhaseInSizeCode(String phaseInSizeCode)
	  {
	  	this.phaseInSizeCode = phaseInSizeCode; 
	  }
	  
	  /**
	   * Returns phaseInSizeCode.
	   * @return phaseInSizeCode
	   */
	   public String getPhaseInSizeCode()
	   {
		   return phaseInSizeCode; 
	   }
		
	   /**
		* Sets phaseInSizeDescriptions.
		* @param phaseInSizeDescription
		*/
	   public void setPhaseInSizeDescriptions(Collection phaseInSizeDescription)
		{
			try
		   {
			   // Same rule as setPhaseInProductDescriptions: an ArrayList is shared, any other
			   // Collection is copied, and null is stored as is.
			   this.phaseInSizeDescription = (ArrayList)phaseInSizeDescription;
		   }
		   catch (ClassCastException cce)
		   {
			   this.phaseInSizeDescription = new ArrayList(phaseInSizeDescription.size());
			   this.phaseInSizeDescription.addAll(phaseInSizeDescription);
		   }
		}
		
	  
	  /**
	   * Sets phaseInStartDate.
	   * @param phaseInStartDate
	   */
	   public void setPhaseInStartDate(String phaseInStartDate)
	   {
	   	this.phaseInStartDate = phaseInStartDate; 
	   }
	   
	   /**
		* Returns phaseInStartDate.
		* @return phaseInStartDate
		*/
	    public String getPhaseInStartDate()
	    {
		    return phaseInStartDate; 
	    }
	    
	    /**
		 * Sets phaseInProductCode.
		 * @param phaseInProductCode
		 */
		public void setPhaseInProductCode(String phaseInProductCode)
		{
			this.phaseInProductCode = phaseInProductCode; 
		}
    
	    
		public void setEligibleForWorkOrderGeneration(boolean eligibleForWorkOrderGeneration)
		{
			this.eligibleForWorkOrderGeneration =  eligibleForWorkOrderGeneration;
		}
		
		public boolean isEligibleForWorkOrderGeneration()
		{
			return eligibleForWorkOrderGeneration;
		}
		
        public void setOldMaxInventory(int oldMaxInventory)
        {
            this.oldMaxInventory = oldMaxInventory;
        }
        
        public int getOldMaxInventory()
        {
            return oldMaxInventory;
        }

        public void setOldChangesPerWeek(int oldChangesPerWeek)
        {
            this.oldChangesPerWeek = oldChangesPerWeek;
        }
        
        public int getOldChangesPerWeek()
        {
            return oldChangesPerWeek;
        }

        /**
         * 
         * @param replStillToBeCharged
         */
        public void setReplStillToBeCharged(String replStillToBeCharged)
        {
            this.replStillToBeCharged = replStillToBeCharged;
        }
        
        /**
         * 
         * @return replStillToBeCharged
         */
        public String getReplStillToBeCharged()
        {
            return replStillToBeCharged;
        }

        /**
         * 
         * @param storeReplStillToBeCharged
         */
        public void setStoreReplStillToBeCharged(boolean storeReplStillToBeCharged)
        {
            this.storeReplStillToBeCharged = storeReplStillToBeCharged;
        }
        
        /**
         * 
         * @return storeReplStillToBeCharged
         */
        public boolean isStoreReplStillToBeCharged()
        {
            return storeReplStillToBeCharged;
        }
        
        public void setDecreaseInventory(int decreaseInventory)
        {
            this.decreaseInventory = decreaseInventory;
        }
        
        public int getDecreaseInventory()
        {
            return decreaseInventory;
        }
        
        public void setDummyFlagDecreaseStartDate(Date dummyFlagDecreaseStartDate)
    	{
    		// A null start date is replaced by ABSDateUtils.getABSMaxDate(), so after this setter
    		// the field is never null. dummyFlagStartDate has no such substitute and stays null.
    		if(dummyFlagDecreaseStartDate== null)
    			dummyFlagDecreaseStartDate = ABSDateUtils.getABSMaxDate();
    		// Stores a copy so the caller's Date can change without affecting this object.
    		this.dummyFlagDecreaseStartDate = new java.sql.Date(dummyFlagDecreaseStartDate.getTime());
    	}
        
        public Date getDummyFlagDecreaseStartDate() 
    	{
    		return dummyFlagDecreaseStartDate!=null?new java.sql.Date(dummyFlagDecreaseStartDate.getTime()):null;
    	}
        
        public void setQtyToBeReturnedDecreaseFree(int qtyToBeReturnedDecreaseFree)
        {
            this.qtyToBeReturnedDecreaseFree = qtyToBeReturnedDecreaseFree;
        }
        
        public int getQtyToBeReturnedDecreaseFree()
        {
            return qtyToBeReturnedDecreaseFree;
        }

		/**
		 * @param lossInactiveWearer the hashLossInactiveWearer to set
		 */
		public void setHashLossInactiveWearer(Map<Double,Integer> lossInactiveWearer)
		{
			this.hashLossInactiveWearer =  lossInactiveWearer;
		}
		
		public Map<Double,Integer> getHashLossInactiveWearer() {
			return hashLossInactiveWearer;
		}

		/**
		 * @param lossInactivePLPC the hashLossInactivePLPC to set
		 */
		public void setHashLossInactivePLPC(Map<Double,Integer> lossInactivePLPC)
		{
			this.hashLossInactivePLPC = lossInactivePLPC;
		}
		
		public Map<Double,Integer> getHashLossInactivePLPC() {
			return hashLossInactivePLPC;
		}


		public void setHashLossReplacement(Map<Double,Integer> hashLossReplacement) {
			this.hashLossReplacement =  hashLossReplacement;
		}
		
		public Map<Double,Integer> getHashLossReplacement() {
			return hashLossReplacement;
		}


		public void setHashLossDecreaseInv(Map<Double,Integer> hashLossDecreaseInv) {
			this.hashLossDecreaseInv = hashLossDecreaseInv;
		}
		
		public Map<Double,Integer> getHashLossDecreaseInv() {
			return hashLossDecreaseInv;
		}

		/**
		 * @param rentStopDeactivatedByItemID_p the rentStopDeactivatedByItemID to set
		 */
		public void setRentStopDeactivatedByItemID(long rentStopDeactivatedByItemID_p) {						
			this.rentStopDeactivatedByItemID = rentStopDeactivatedByItemID_p;
		}
		
		public long getRentStopDeactivatedByItemID() {
			return rentStopDeactivatedByItemID;
		}
		
        public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder)
        {
            this.contractPurchaseOrder = contractPurchaseOrder;
        }
        
        public ContractPurchaseOrder getContractPurchaseOrder()
        {
            return contractPurchaseOrder;
        }

        public void setDummyLossChargeInvoiceLine(InvoiceLineProduct dummyLossChargeInvoiceLine)
        {
            this.dummyLossChargeInvoiceLine = dummyLossChargeInvoiceLine;
        }
        
        public InvoiceLineProduct getDummyLossChargeInvoiceLine()
        {
            return dummyLossChargeInvoiceLine;
        }

		public InvoiceLineProduct getLossChargeMaxInvoiceLine() {
			return lossChargeMaxInvoiceLine;
		}

		public void setLossChargeMaxInvoiceLine(
				InvoiceLineProduct maxLossChargeInvoiceLine) {
			this.lossChargeMaxInvoiceLine = maxLossChargeInvoiceLine;
		}

		public int getAssignedPoolItems() {
			return assignedPoolItems;
		}

		public void setAssignedPoolItems(int assignedPoolItems) {
			this.assignedPoolItems = assignedPoolItems;
		}

		public int getTemporaryMaxInventory() {
			return temporaryMaxInv;
		}
		
		public void setTemporaryMaxInventory(int temporaryMaxInv) {
			this.temporaryMaxInv = temporaryMaxInv;
		}

		public boolean isMaxInventoryIncreased() {
			return maxInventoryIncreased;
		}

		public void setMaxInventoryIncreased(boolean maxInventoryIncreased) {
			this.maxInventoryIncreased = maxInventoryIncreased;
		}

		public WearerInventoryMovement getMovement()
		{
			return movement;
		}

		public void setMovement(WearerInventoryMovement movement)
		{
			this.movement = movement;
		}

        public int getPlantLossOrderedQty()
        {
            return plantLossOrderedQty;
        }

        public void setPlantLossOrderedQty(int plantLossOrderedQty)
        {
            this.plantLossOrderedQty = plantLossOrderedQty;
        }

        public boolean isPlantLossProcess()
        {
            return isPlantLossProcess;
        }

        public void setPlantLossProcess(boolean isPlantLossProcess)
        {
            this.isPlantLossProcess = isPlantLossProcess;
        }
        
		public List<Long> getCanceledWorkOrderNumbers() {
			return canceledWorkOrderNumbers;
		}

		public void setCanceledWorkOrderNumbers(List<Long> canceledWorkOrderNumbers) {
			this.canceledWorkOrderNumbers = canceledWorkOrderNumbers;
		}

		/**
		 * @return the decreaseLossChargeInvoiceLine
		 */
		public InvoiceLineProduct getDecreaseLossChargeInvoiceLine() {
			return decreaseLossChargeInvoiceLine;
		}

		/**
		 * @param decreaseLossChargeInvoiceLine the decreaseLossChargeInvoiceLine to set
		 */
		public void setDecreaseLossChargeInvoiceLine(
				InvoiceLineProduct decreaseLossChargeInvoiceLine) {
			this.decreaseLossChargeInvoiceLine = decreaseLossChargeInvoiceLine;
		}	
		
	
	

	public int getDispensecredit() {
		return dispensecredit;
	}

	public int getTemporaryMaxInv() {
		return temporaryMaxInv;
	}

	public void setDispensecredit(int dispensecredit) {
		this.dispensecredit = dispensecredit;
	}

	public void setTemporaryMaxInv(int temporaryMaxInv) {
		this.temporaryMaxInv = temporaryMaxInv;
	}
}
