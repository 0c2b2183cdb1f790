/*
 * Holds one wearer's employment record as a persistent object. It keeps references to the wearer,
 * flag, distribution and delivery points, function, dispenser and lockers, together with card,
 * credit, budget and embroidery values. Most members are plain accessors over this state, and both
 * constructors reset it through fillDefaultValues. The wearer reference may be a full Wearer or a
 * DTONumber, and getWearer and getDetailedNumber branch on which one it is. The date fields are
 * transient, so writeObject and readObject carry them as longs after the default fields, in the
 * same order.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dto.DTONumber;
import obvatia.dto.product.DTOPhaseOutWearerInventory;
import obvatia.util.ABSDateUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets its ID, makeCopy and base persistence behaviour from PersistentObject. Everything declared
 * here is state plus the few derived values below.
 */
public class WearerEmployment extends PersistentObject implements IPOChild {
	
	/**
	 * String keys for the properties. Most equal the field names, but FLAGSTARTDATE,
	 * GARMENTSBUDGETCHANGEDATE and WEARERID do not, so a key cannot be rebuilt from a field name.
	 */
	public static final String SEQUENCENUMBER = "sequenceNumber";
	public static final String DISPENSECREDIT = "dispenseCredit";	
	public static final String WEAREREMPLOYMENT = "wearerEmployment";
	public static final String WEARER = "wearer";
	public static final String FLAG = "flag";
	public static final String DISTRIBUTIONPOINT = "distributionPoint";
	public static final String WEARERFUNCTION = "wearerFunction";
	public static final String WEARERFUNCTIONSUBTYPE = "wearerFunctionSubtype";
	public static final String GARMENTDISPENSER = "garmentDispenser";
	public static final String LOCKER = "locker";
	public static final String DELIVERYPOINT = "deliveryPoint";
	public static final String FLAGSTARTDATE = "flagstartdate";
        public static final String GARMENTSBUDGETCHANGEDATE = "WEGarmentsBudgetChangeDate";
	public static final String DEPARTMENT = "department";   
	public static final String WEARERID = "wearer_id";
	
	
	
	private short sequenceNumber;
	private int dispenseCredit;
	
	/**
	 * Typed as PersistentObject so it can hold either a Wearer from setWearer or a DTONumber from
	 * setDTOWearer. Every reader must check which kind is stored before casting.
	 */
	private PersistentObject wearer;
	private Flag flag;
	private DistributionPoint distributionPoint;
	private WearerFunction wearerFunction;	
	private GarmentDispenser garmentDispenser;
	private Locker locker;
	private DeliveryPoint deliveryPoint;

	/**
	 * Transient, so default serialization skips it; writeObject and readObject carry it by hand as
	 * a long.
	 */
	private transient Date flagStartDate;
	private String cardNumber;
	
	private List defaultPrices;
	private IPOPrice actualPrice;
	
	/**
	 * The 'X' initializer never survives construction, because both constructors call
	 * fillDefaultValues, which sets 'I'. A new instance therefore reports 'I'.
	 */
	private char dbFlag ='X';
	/**
	 * The prev* fields are only stored and returned here; no code in this class compares them with
	 * the current dispenser, card number or credit.
	 */
	private GarmentDispenser prevGarmentDispenser;

	private String prevCardNumber;	
	private int prevDispenseCredit;
	private List<WearerInventory> inventories;
	private boolean allStdProductsAdded;



	/**
	 * Transient like flagStartDate; it is restored in readObject as the second of the three longs.
	 */
	private transient Date garmentsBudgetChangeDate;
	
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;	
	private boolean createBudgetTransAfterInsert;
	private ArrayList workOrderList;	
	private boolean attachUniqueItemFlags;
	
	private int actualBudget;	
	private int reservedBudget;	
	private int annualBudgetIncrease;	
	/**
	 * Transient; it is written and read as the third long, after garmentsBudgetChangeDate.
	 */
	private transient Date annualBudgetDueDate;
	
	private long webUserID;	
	private int budgetAdjustment;	
	private String adjustmentReason;
	private Locker externalLocker;
	private WearerFunctionSubtype wearerFunctionSubtype;
        
        private DeliveryPoint mainCustDeliveryPoint;
        
	/**
	 * List<DTOPhaseOutWearerInventory>
	 */
	  private List<DTOPhaseOutWearerInventory> inventoriesForProductConversion;
  private boolean existUniqueItemNonPool;
        
	public WearerEmployment() {
		// Delegates to the ID constructor with -1, so both constructors share one initialization
		// path.
		this(-1L);
	}

	public WearerEmployment(long ID) {
		super(ID);
		// Runs after super(ID) and the field initializers, so the values set there override any
		// initializer in this class.
		fillDefaultValues();
	}
	
	public Date getGarmentsBudgetChangeDate()
	{
            // Returns a fresh Date, so a caller that changes the result cannot change this
            // object's stored value.
            return garmentsBudgetChangeDate!=null?new Date(garmentsBudgetChangeDate.getTime()):null;
	}
	
	public void setGarmentsBudgetChangeDate(Date garmentsBudgetChangeDate)
	{
            // Stores a copy, so a later change to the caller's Date does not leak into this
            // object.
            this.garmentsBudgetChangeDate =
                garmentsBudgetChangeDate != null ?
                    new Date(garmentsBudgetChangeDate.getTime()) :
                    null;
	}
	
	public short getSequenceNumber() {
		return this.sequenceNumber;
	}
	
	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	public int getDispenseCredit() {
		return this.dispenseCredit;
	}
	
	public void setDispenseCredit(int dispenseCredit) {
		this.dispenseCredit = dispenseCredit;
	}
	
	public int getPrevDispenseCredit() {
		return prevDispenseCredit;
	}
	public void setPrevDispenseCredit(int credit) {
		this.prevDispenseCredit = credit;		
	}

	public Wearer getWearer() 
	{		
		// The no-argument form resolves a stored DTONumber as well as a stored Wearer.
		return getWearer(true);
	}

	/**
	 * Returns the stored Wearer directly. When deprecated is true, a stored DTONumber is resolved
	 * through its own getWearer; when false, a DTONumber yields null. Null is also returned when
	 * nothing is stored or the object is of any other type.
	 */
	public Wearer getWearer(boolean deprecated) 
	{
		
		if (wearer == null) {
			return null;
		}
		
		if (wearer instanceof Wearer) {
			return (Wearer) wearer;
		}
		else if (deprecated && wearer instanceof DTONumber) {
			return ((DTONumber) wearer).getWearer();
		}		
		return null;	
	}
	
	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	/**
	 * After this call, getWearer(true) resolves through the DTO, while getWearer(false) and
	 * getDetailedNumber treat the wearer as absent.
	 */
	public void setDTOWearer(DTONumber obj) {
		if (obj == null) {
			this.wearer = null;
		}
		this.wearer = obj;
	}
	
	public Flag getFlag() {
		return this.flag;
	}
	
	public void setFlag(Flag flag) {
		this.flag = flag;
	}
	
	
	public DistributionPoint getDistributionPoint() {
		return this.distributionPoint;
	}
	
	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
	
	public WearerFunction getWearerFunction() {
		return this.wearerFunction;
	}
	
	public void setWearerFunction(WearerFunction wearerFunction) {
		this.wearerFunction = wearerFunction;
	}
	
	public GarmentDispenser getGarmentDispenser() {
		return this.garmentDispenser;
	}
	
	public void setGarmentDispenser(GarmentDispenser garmentDispenser) {
		this.garmentDispenser = garmentDispenser;
	}
	
	public Locker getLocker() {
		return this.locker;
	}
	
	public void setLocker(Locker locker) {
		this.locker = locker;
	}
	
	public DeliveryPoint getDeliveryPoint() {
		return this.deliveryPoint;
	}
	
	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}
	
	public Date getFlagStartDate() 
	{
            return flagStartDate!=null?new Date(flagStartDate.getTime()):null;
	}

	public void setFlagStartDate(Date flagStartDate) 
	{
            this.flagStartDate = flagStartDate != null ? new
                    Date(flagStartDate.getTime()) : null;
	}
		
	public List<WearerInventory> getWearerInventories() 
	{
		// Hands back the stored list itself, so edits by the caller change this object. It stays
		// null until set, because fillDefaultValues does not touch it.
		return this.inventories;
	}
	
	public void setWearerInventories(List<WearerInventory> invs) {
		this.inventories = invs;
	}
	
	public List getDefaultPrices() {
		return this.defaultPrices;
	}
	
	public void setDefaultPrices(List prices) {
		this.defaultPrices = prices;
	}
	
	public IPOPrice getActualPrice() {
		return this.actualPrice;
	}
	
	public void setActualPrice(IPOPrice actualPrice) {
		this.actualPrice = actualPrice;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardNumber() {
		return this.cardNumber;
	}
	public void setPrevGarmentDispenser(GarmentDispenser gd) 
	{
		this.prevGarmentDispenser = gd;
	}

	public GarmentDispenser getPrevGarmentDispenser() 
	{
		return this.prevGarmentDispenser;
	}
	
	public void setPrevCardNumber(String cn) 
	{
		this.prevCardNumber = cn;
	}

	public String getPrevCardNumber() 
	{
		return this.prevCardNumber;
	}
	
	public void setCreateBudgetTransAfterInsert(boolean create)
	{
		createBudgetTransAfterInsert = create;
	}
	
	public boolean isCreateBudgetTransAfterInsert()
	{
		return createBudgetTransAfterInsert; 
	}
	
	public void setWorkOrderList(ArrayList woList)
	{
		workOrderList = woList;
	}
	
	public ArrayList getWorkOrderList()
	{
		return workOrderList;
	}
	
	/**
	 * Public, so it can also reset an existing instance. Fields not assigned here keep their
	 * current values on such a call, for example the budget figures, inventories, prices,
	 * webUserID, mainCustDeliveryPoint and the three dates.
	 */
	public void fillDefaultValues() {
		this.sequenceNumber = 0;
		this.dispenseCredit = 0;		
		this.wearer = null;
		this.flag = null;
		this.distributionPoint = null;
		this.wearerFunction = null;
		this.garmentDispenser = null;
		this.locker = null;
		this.deliveryPoint = null;
		this.dbFlag = 'I';
		// Card numbers start as empty strings rather than null, so toString prints nothing after
		// "cardNumber=" for a fresh object.
		this.cardNumber = "";
		this.prevGarmentDispenser = null;
		this.prevCardNumber = "";	
		this.prevDispenseCredit = 0;
		//default for automatic budget transfer
		this.createBudgetTransAfterInsert = true;
		this.workOrderList = null;		
		this.embroideryLetteringLine1 = null;
		this.embroideryLetteringLine2 = null;
		this.embroideryLetteringLine3 = null;
		
		this.externalLocker = null;
		this.wearerFunctionSubtype = null;
		this.inventoriesForProductConversion = null;
		
	}
	
	public PersistentObject makeCopy() 
	{
		// Adds nothing to the superclass copy beyond narrowing its type. The cast throws
		// ClassCastException if the superclass returns an object of another class.
		WearerEmployment weareremployment = (WearerEmployment)super.makeCopy();
		return weareremployment;
	}

	public String toString() {
		// Prints only the IDs of referenced objects, or "null" when a reference is unset, so
		// toString never walks into them. The embroidery lines are printed under the labels
		// emblemLetteringLine1 to emblemLetteringLine3.
		return "" 
		+ "WearerEmployment: ID=" + getID() + ","
		+ "sequenceNumber" + "=" + this.sequenceNumber + ","
		+ "dispenseCredit" + "=" + this.dispenseCredit + ","
		+ "wearer" + "=" + (this.wearer == null ? "null" : String.valueOf(this.wearer.getID())) + ","
		+ "flag" + "=" + (this.flag == null ? "null" : String.valueOf(this.flag.getID())) + ","
		+ "distributionPoint" + "=" + (this.distributionPoint == null ? "null" : String.valueOf(this.distributionPoint.getID())) + ","
		+ "wearerFunction" + "=" + (this.wearerFunction == null ? "null" : String.valueOf(this.wearerFunction.getID())) + ","
		+ "garmentDispenser" + "=" + (this.garmentDispenser == null ? "null" : String.valueOf(this.garmentDispenser.getID())) + ","
		+ "locker" + "=" + (this.locker == null ? "null" : String.valueOf(this.locker.getID())) + ","
		+ "deliveryPoint" + "=" + (this.deliveryPoint == null ? "null" : String.valueOf(this.deliveryPoint.getID())) + ","
		+ "cardNumber" + "=" + this.cardNumber + ","
		+ "dbFlag" + "=" + this.dbFlag + 
		", emblemLetteringLine1" + "=" + this.embroideryLetteringLine1 + 
		", emblemLetteringLine2" + "=" + this.embroideryLetteringLine2 + 
		", emblemLetteringLine3" + "=" + this.embroideryLetteringLine3 
		;
	}
	

	public char getDbFlag(){
		return this.dbFlag;
	}
	
	public void setDbFlag(char dbFlag){
		this.dbFlag = dbFlag;
	}

	public String getDetailedNumber() 
	{
		// Covers a null wearer and a stored DTONumber alike; both give an empty string.
		if(!(this.wearer instanceof Wearer)) {
			
			return "";
		}

		// The sequence suffix is added only when the wearer has more than one employment. For
		// example, wearer number 1234 with two employments and sequenceNumber 2 gives "1234/2",
		// while a single employment gives "1234". A null employment list counts as the single
		// case.
		if (((Wearer)wearer).getWearerEmployments() != null && ((Wearer)wearer).getWearerEmployments().size() > 1) {
			return ((Wearer)wearer).getWearerNumber() + "/" + this.sequenceNumber;
		} else {
                    return "" + ((Wearer)this.wearer).getWearerNumber();
		}
	}
	
	
	//the transient date fields are written as longs after the default fields
	private synchronized void writeObject(ObjectOutputStream s)
		throws IOException {
			   // Writes the non-transient fields first. readObject must call defaultReadObject
			   // before reading the three longs, or the stream gets out of step.
			   s.defaultWriteObject();
			   // The three dates go out in a fixed order: flag start, garments budget change,
			   // annual budget due. readObject reads them back in exactly this order, so the two
			   // methods must change together.
			   s.writeLong(ABSDateUtils.fromDateToLong(this.flagStartDate));
                           s.writeLong(ABSDateUtils.fromDateToLong(this.garmentsBudgetChangeDate));
                           s.writeLong(ABSDateUtils.fromDateToLong(this.annualBudgetDueDate));
	}
	
	 private void readObject(ObjectInputStream s)
	     throws IOException, ClassNotFoundException {

	     s.defaultReadObject();
	     // Reads the longs in the order writeObject wrote them. Swapping two of these lines would
	     // put each date into the wrong field without raising any error.
	     this.flagStartDate = ABSDateUtils.fromLongToDate(s.readLong());
             this.garmentsBudgetChangeDate = ABSDateUtils.fromLongToDate(s.readLong());
             this.annualBudgetDueDate = ABSDateUtils.fromLongToDate(s.readLong());

	    }

	    public boolean isAllStdProductsAdded() {
			return allStdProductsAdded;
		}

		public void setAllStdProductsAdded(boolean allStdProductsAdded) {
			this.allStdProductsAdded = allStdProductsAdded;
		}

		public void setEmbroideryLetteringLine1(
				String embroideryLetteringLine1) {
			this.embroideryLetteringLine1 = embroideryLetteringLine1;
		}

		public String getEmbroideryLetteringLine1() {
			return this.embroideryLetteringLine1;
		}

		public void setEmbroideryLetteringLine2(
				String embroideryLetteringLine2) {
			this.embroideryLetteringLine2 = embroideryLetteringLine2;
		}

		public String getEmbroideryLetteringLine2() {
			return this.embroideryLetteringLine2;
		}

		public void setEmbroideryLetteringLine3(
				String embroideryLetteringLine3) {
			this.embroideryLetteringLine3 = embroideryLetteringLine3;
		}

		public String getEmbroideryLetteringLine3() {
			return this.embroideryLetteringLine3;
		}

		public void setAttachUniqueItemFlags(boolean attachUniqueItemFlags) {
			this.attachUniqueItemFlags = attachUniqueItemFlags;
		}

		public boolean isAttachUniqueItemFlags() {
			return this.attachUniqueItemFlags;
		}
		
		public void setActualBudget(int actualBudget) {
			this.actualBudget = actualBudget;
		}

		public int getActualBudget() {
			return this.actualBudget;
		}

		public void setReservedBudget(int reservedBudget) {
			this.reservedBudget = reservedBudget;
		}

		public int getReservedBudget() {
			return this.reservedBudget;
		}
		
		public void setAnnualBudgetIncrease(int annualBudgetIncrease) {
			this.annualBudgetIncrease = annualBudgetIncrease;
		}

		public int getAnnualBudgetIncrease() {
			return this.annualBudgetIncrease;
		}
		
		public void setAnnualBudgetDueDate(Date annualBudgetDueDate) {
			// Copies on the way in and out, like the other date fields, so outside Date objects
			// never share state with this one.
			this.annualBudgetDueDate = annualBudgetDueDate!=null?new Date(annualBudgetDueDate.getTime()):null;
		}

		public Date getAnnualBudgetDueDate() {
			return this.annualBudgetDueDate!=null?new Date(annualBudgetDueDate.getTime()):null;
		}
		
		public void setWebUserID(long webUserID) {
			this.webUserID = webUserID;
		}

		public long getWebUserID() {
			return this.webUserID;
		}
		
		public void setBudgetAdjustment(int budgetAdjustment) {
			this.budgetAdjustment = budgetAdjustment;
		}

		public int getBudgetAdjustment() {
			return this.budgetAdjustment;
		}
		
		public void setAdjustmentReason(String adjustmentReason) {
			this.adjustmentReason = adjustmentReason;
		}

		public String getAdjustmentReason() {
			return this.adjustmentReason;
		}

		public void setExternalLocker(Locker externalLocker) {
			this.externalLocker = externalLocker;
		}

		public Locker getExternalLocker() {
			return this.externalLocker;
		}

		public WearerFunctionSubtype getWearerFunctionSubtype() {
			return this.wearerFunctionSubtype;
		}

		public void setWearerFunctionSubtype(
				WearerFunctionSubtype wearerFunctionSubtype) {
			this.wearerFunctionSubtype = wearerFunctionSubtype;
		}
                
                
                public void setMainCustDeliveryPoint(DeliveryPoint mainCustDeliveryPoint)
                {
                    this.mainCustDeliveryPoint = mainCustDeliveryPoint;
                }
                
                public DeliveryPoint getMainCustDeliveryPoint()
                {
                    return mainCustDeliveryPoint;
                }

	public void setWearerInventoriesForProductConversion(List<DTOPhaseOutWearerInventory> inventoriesForProductConversion) {
		this.inventoriesForProductConversion = inventoriesForProductConversion;
	}

	//creates the list lazily so callers never get null
	public List<DTOPhaseOutWearerInventory> getWearerInventoriesForProductConversion() {
		if(this.inventoriesForProductConversion==null){
			  // The new list is stored before it is returned, so items a caller adds through the
			  // result stay on this object and show up on the next call.
			  this.inventoriesForProductConversion=new ArrayList<DTOPhaseOutWearerInventory>();
		  }
		
		return this.inventoriesForProductConversion;
	}
	
	public void setExistUniqueItemNonPool(boolean existUniqueItemNonPool) {
		this.existUniqueItemNonPool = existUniqueItemNonPool;
	}

	public boolean isExistUniqueItemNonPool() {
		return existUniqueItemNonPool;
	}
}
