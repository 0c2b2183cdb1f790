/*
 * Holds one out-of-circulation history record for an item, each value behind a plain getter and
 * setter. It carries the business units and customer involved, dates and week counters, charge
 * percentages, status, charge type, amount and invoice links. Both constructors pass an ID to the
 * persistent base class and then call fillDefaultValues, which sets each object reference to null
 * and each string to empty. It also sets counters to 0 and a few numeric markers such as -999 and
 * -1. The string constants carry field names, and the int constants give the status and
 * charge-type codes that other code, such as the table helper, compares against. Two date fields
 * are transient and are written and read by hand as longs after the default serialized form.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.ABSDateUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * The base class keeps the ID passed in by the constructors and exposes it through getID, which
 * toString uses for this record and for each referenced object.
 */
public class OutOfCirculationHistory extends PersistentObject implements IOutOfCirculationHistory {
	   /**
	    * Each string constant equals the name of a field of this class, for example CHARGETYPE is
	    * "chargetype" and INVOICEHEADER_ID is "invoiceHeaderID". Renaming a field should keep its
	    * constant in step.
	    */
	   public static final String PROCESSBUSINESSUNIT = "processBusinessUnit";  
	   public static final String FORBUSINESSUNIT = "forBusinessUnit";  
	   public static final String INVOICEDBUSINESSUNIT = "invoicedBusinessUnit"; 
	   public static final String UNIQUEITEM = "uniqueItem";  
	   public static final String OUTOFCIRCDATE = "outOfCircDate";  
	   public static final String INCIRCDATE = "inCircDate";  
	   public static final String REASONCODE = "reasonCode";  
	   public static final String QUANTITY = "quantity";  
	   public static final String OUTOFCIRCYEAR = "outOfCircYear";  
	   public static final String OUTOFCIRCWEEK = "outOfCircWeek";  
	   public static final String OUTOFCIRCDAY = "outOfCircDay";  
	   public static final String WEEKSINUSEPREVISSUE = "weeksInUsePrevIssue";  
	   public static final String WEEKSINUSETHISISSUE = "weeksInUseThisIssue";  
	   public static final String NORMLIFETIME = "normLifeTime";  
	   public static final String ENDDATEFULLRENT = "endDateFullRent";  
	   public static final String THEORETICALPERCENTAGE = "theoreticalPercentage";  
	   public static final String ENTEREDPERCENTAGE = "enteredPercentage";  
	   public static final String TOBECHARGEPERCENTAGE = "toBeChargePercentage";  
	   public static final String RAGREASON = "ragReason";  
	   public static final String CUSTOMER = "customer";
	   public static final String STATUS = "status";
	   public static final String WEAREREMPLOYMENT = "wearerEmployment";
	   public static final String DISTRIBUTIONPOINT = "distributionPoint";
	   public static final String INVOICEHEADER_ID = "invoiceHeaderID";
	   public static final String PRODUCT = "product";
	   public static final String WORKSTATIONCODE = "workstationCode";
	   public static final String CUSTOMEROWNED = "customerOwned";
	   public static final String CUSTOMERRELATED = "customerRelated";
	   public static final String QUALITYGRADE = "qualityGrade";
	   public static final String RESIDUALVALUE = "residualValue";
	   public static final String CURRENCY = "currency";
	   public static final String CHARGETYPE = "chargetype";
	   public static final String INVOICELINESUBTYPID = "invoiceLineSubtypeID";
	   
	   //constants for the statuses
	   public static final int STATUS_CHARGE = 0;
	   /**
	    * The status codes run from 0 to 5, and a new record starts at STATUS_CHARGE (0). setStatus
	    * does not check the range, and the table helper turns only these six values into message
	    * texts.
	    */
	   public static final int STATUS_FREE_OF_CHARGE = 1;
	   public static final int STATUS_CHARGE_CANCELLED = 2;
	   public static final int STATUS_NOTHING_TO_BE_CHARGED = 3;
	   public static final int STATUS_NO_RESVALUE_CHARGED = 4;
	   public static final int STATUS_LEASE_RESVALUE_CHARGED = 5;
	   
	   //constants for the charge types
	   public static final int CHARGETYPE_RESVALUE = 1;
	   /**
	    * The charge type codes run from 1 to 4. fillDefaultValues starts each record at
	    * CHARGETYPE_RESVALUE, and setChargeType accepts any int.
	    */
	   public static final int CHARGETYPE_RESTOCKING_FEE = 2;
	   public static final int CHARGETYPE_LEASE_RAGGED = 3;
	   public static final int CHARGETYPE_LEASE_BUY = 4;
	   
	   public static final int MGCRESVALUECHANGEREASON_1 = 1;

	   private BusinessUnit processBusinessUnit;
	   private BusinessUnit forBusinessUnit;
	   private BusinessUnit invoicedBusinessUnit;
	   private UniqueItem uniqueItem;
	   /**
	    * After fillDefaultValues this starts as an empty string, not null.
	    */
	   private String primaryID;
	   /**
	    * Unlike the two java.sql.Date fields below, this Timestamp is not transient and goes
	    * through default serialization.
	    */
	   private Timestamp outOfCircDate;
	   /**
	    * This field is transient, so default serialization skips it. writeObject and readObject
	    * carry it instead, as the first of the two extra longs.
	    */
	   private transient Date inCircDate;
	   private ReasonCode reasonCode;
	   private int quantity;
	   private int outOfCircYear;
	   private int outOfCircWeek;
	   private int outOfCircDay;
	   private int weeksInUsePrevIssue;
	   private int weeksInUseThisIssue;
	   private int normLifeTime;
	   /**
	    * This field is also transient and travels as the second long written after the default
	    * fields.
	    */
	   private transient Date endDateFullRent;
	   private double theoreticalPercentage;
	   private double enteredPercentage;
	   private double toBeChargePercentage;
	   private RagReason ragReason;
	   private Customer customer;
	   private int status;
	   private WearerEmployment wearerEmployment;
	   private DistributionPoint distributionPoint;
	   /**
	    * This starts at 0 like invoicenumber, whereas lossChargeInvoiceLineID starts at -999.
	    */
	   private long invoiceHeaderID;
	   private Product product;
	   private String workstationCode;
	   private boolean customerOwned;
	   private boolean customerRelated;
	   private QualityGrade qualityGrade;
	   /**
	    * This starts at -999.0 rather than 0, so a value of 0 means the residual value was set.
	    */
	   private double residualValue;
	   private Currency currency;
	   private SizeDefinition size;
	   /**
	    * This is the total amount. The table helper divides a DTO's amount by its quantity to get
	    * a per-unit figure, and shows 0 when quantity is 0.
	    */
	   private double amount;
	   private StockRoom stockroom;
	   private int chargetype;
	   private long invoicenumber;
	   private String rowcode;
	   private String locationcode;
		 /**
		  * After fillDefaultValues this starts at -1, not 0.
		  */
		 private long packingNoteID;
		   private char dbFlag;	
		   /**
		    * fillDefaultValues does not touch dummyNANNumber or dummyFinishingMethodID. They start
		    * at Java's 0 and keep their value if fillDefaultValues runs again.
		    */
		   private long dummyNANNumber;	
		   private long dummyFinishingMethodID;
		   private String areaCode;
		   private boolean minimumAmountCharged;
		   private long invoiceLineSubtypeID;
		   /**
		    * After fillDefaultValues this starts at -999.
		    */
		   private long lossChargeInvoiceLineID;

	   
	/**
	 * This constructor delegates with ID -1 and gets the same defaults as the other constructor.
	 */
	public OutOfCirculationHistory(){
		this(-1);
	}
	
	/**
	 * The base class stores the ID first, as Java requires, and fillDefaultValues then sets the
	 * starting values. Fields it does not list keep Java's zero defaults.
	 */
	public OutOfCirculationHistory(long id){
		super(id);
		fillDefaultValues();
	}
	
	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public BusinessUnit getForBusinessUnit() {
		return forBusinessUnit;
	}

	public void setForBusinessUnit(BusinessUnit forBusinessUnit) {
		this.forBusinessUnit = forBusinessUnit;
	}

	/**
	 * @return the invoiced business unit
	 */
	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}
	/**
	 * @param businessUnit the invoiced business unit
	 */
	public void setInvoicedBusinessUnit(BusinessUnit businessUnit) {
		this.invoicedBusinessUnit = businessUnit;
	}
	
	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	/**
	 * The value is stored as given, so null is not replaced by the empty-string default.
	 */
	public void setPrimaryID(String idCode) {
		this.primaryID = idCode;
	}

	public Timestamp getOutOfCircDate() {
		return outOfCircDate;
	}

	/**
	 * Setting the date does not update outOfCircYear, outOfCircWeek or outOfCircDay. Each of those
	 * has its own setter.
	 */
	public void setOutOfCircDate(Timestamp outOfCircDate) {
		this.outOfCircDate = outOfCircDate;
	}

	public Date getInCircDate() {
		return inCircDate;
	}

	public void setInCircDate(Date inCircDate) {
		this.inCircDate = inCircDate;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getOutOfCircYear() {
		return outOfCircYear;
	}

	public void setOutOfCircYear(int outOfCircYear) {
		this.outOfCircYear = outOfCircYear;
	}

	public int getOutOfCircWeek() {
		return outOfCircWeek;
	}

	public void setOutOfCircWeek(int outOfCircWeek) {
		this.outOfCircWeek = outOfCircWeek;
	}

	public int getOutOfCircDay() {
		return outOfCircDay;
	}

	public void setOutOfCircDay(int outOfCircDay) {
		this.outOfCircDay = outOfCircDay;
	}

	public int getWeeksInUsePrevIssue() {
		return weeksInUsePrevIssue;
	}

	public void setWeeksInUsePrevIssue(int weeksInUsePrevIssue) {
		this.weeksInUsePrevIssue = weeksInUsePrevIssue;
	}

	public int getWeeksInUseThisIssue() {
		return weeksInUseThisIssue;
	}

	public void setWeeksInUseThisIssue(int weeksInUseThisIssue) {
		this.weeksInUseThisIssue = weeksInUseThisIssue;
	}

	public int getNormLifeTime() {
		return normLifeTime;
	}

	public void setNormLifeTime(int normLifeTime) {
		this.normLifeTime = normLifeTime;
	}

	public Date getEndDateFullRent() {
		return endDateFullRent;
	}

	public void setEndDateFullRent(Date endDateFullRent) {
		this.endDateFullRent = endDateFullRent;
	}

	public double getTheoreticalPercentage() {
		return theoreticalPercentage;
	}

	public void setTheoreticalPercentage(double theoreticalPercentage) {
		this.theoreticalPercentage = theoreticalPercentage;
	}

	public double getEnteredPercentage() {
		return enteredPercentage;
	}

	public void setEnteredPercentage(double enteredPercentage) {
		this.enteredPercentage = enteredPercentage;
	}

	public double getToBeChargePercentage() {
		return toBeChargePercentage;
	}

	public void setToBeChargePercentage(double toBeChargePercentage) {
		this.toBeChargePercentage = toBeChargePercentage;
	}

	public RagReason getRagReason() {
		return ragReason;
	}

	public void setRagReason(RagReason ragReason) {
		this.ragReason = ragReason;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}
	
	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}
	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
	
	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated) {
		this.customerRelated = customerRelated;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public double getResidualValue() {
		return residualValue;
	}

	public void setResidualValue(double residualValue) {
		this.residualValue = residualValue;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}
	
	/**
	 * Sets the size field of the Out of Circulation History
	 * @param size
	 */
	public void setSizeDefinition(SizeDefinition size) {
		this.size = size;
	}
	
	/**
	 * @return SizeDefinition, returns the size field of the Out of Circulation History
	 */
	public SizeDefinition getSizeDefinition(){
		return this.size;
	}
	
	public void setAmount(double amount){
		this.amount = amount;
	}
	
	public double getAmount(){
		return amount;
	}
	/**
	 * @methodtype set
	 */
	public void setStockRoom(StockRoom stockRoom){
		this.stockroom = stockRoom;
	}

	/**
	 * @methodtype get
	 */
	public StockRoom getStockRoom(){
		return this.stockroom;
	}
	
	/**
	 * @methodtype get
	 */
	public int getChargeType(){
		return this.chargetype;
	}

	/**
	 * set the charge type
	 * @param chargeType
	 */
		public void setChargeType(int chargeType){
		this.chargetype = chargeType;
	}
	
	/**
	 * @methodtype set
	 */
	public void setInvoiceNumber(long invoiceNumber) {
		this.invoicenumber = invoiceNumber;
	}
	
	/**
	 * @methodtype get
	 */
	public long getInvoiceNumber() {
		return invoicenumber;
	}

	/**
	 * @param packingNoteID
	 * @methodtype Setter
	 * this method will set the PackingNoteID
	 */
	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}
	
	/**
	 * this method will return the PackingNoteID
	 * @methodtype Getter
	 * @return the PackingNoteID
	 */
	public long getPackingNoteID() {
		return packingNoteID;
	}
	
	/**
	 * @param rowCode
	 * @methodtype set
	 */
	public void setRowCode(String rowCode){
		this.rowcode = rowCode;
	}

	/**
	 * @methodtype get
	 */
	public String getRowCode(){
		return this.rowcode;
	}

	/**
	 * @param locationCode
	 * @methodtype set
	 */
	public void setLocationCode(String locationCode){
		this.locationcode = locationCode;
	}

	/**
	 * @methodtype get
	 */
	public String getLocationCode(){
		return this.locationcode;
	}
	
	/**
	 * Puts the record back to its starting state: references to null, strings to empty, counters
	 * and percentages to 0, and status and charge type to STATUS_CHARGE and CHARGETYPE_RESVALUE.
	 * It also sets the markers -999.0 for residual value, -1 for packing note, -999 for the loss
	 * charge line and 'X' for dbFlag. The method is public, so calling it on a filled record
	 * clears those fields. It does not reset the ID kept by the base class, nor the three long
	 * fields it does not list.
	 */
	public void fillDefaultValues(){
		processBusinessUnit = null;
		forBusinessUnit = null;
		invoicedBusinessUnit = null;
		uniqueItem = null;
		outOfCircDate = null;
		inCircDate = null;
		reasonCode = null;
		quantity = 0;
		outOfCircYear = 0;
		outOfCircWeek = 0;
		outOfCircDay = 0;
		weeksInUsePrevIssue = 0;
		weeksInUseThisIssue = 0;
		normLifeTime = 0;
		endDateFullRent = null;
		theoreticalPercentage = 0;
		enteredPercentage = 0;
		toBeChargePercentage = 0;
		ragReason = null;
		customer = null;
		status = STATUS_CHARGE;
		wearerEmployment = null;
		
		distributionPoint=null;
		
		invoiceHeaderID = 0;
		this.product = null;
		// Strings start empty rather than null, so toString prints an empty workstation code for a
		// new record instead of the word null.
		this.workstationCode = "";
		this.customerOwned = false;
		this.customerRelated = false;
		this.qualityGrade = null;
		this.residualValue = -999.0;
		this.currency = null;
		this.primaryID = "";
		this.size = null;
		this.amount = 0;
		this.chargetype = OutOfCirculationHistory.CHARGETYPE_RESVALUE;
		this.stockroom = null;
		this.invoicenumber = 0;
		this.rowcode = "";
		this.locationcode = "";
	 // dbFlag is initialised to 'X'
	 this.dbFlag = 'X';
		this.packingNoteID = -1;
		
			   this.areaCode = "";
			   this.minimumAmountCharged = false;
			   this.lossChargeInvoiceLineID	= -999L;
	}
	
	/**
	 * Scalar fields are listed directly, and each referenced object appears only by its getID(),
	 * or as "null" when unset. The dates, primary ID, stockroom, charge type, invoice number, row,
	 * location and area codes, and the flag fields are not included.
	 */
	public String toString() {
		return "OutOfCirculationHistory: "+
			"ID=" + getID() + 
			",processBusinessUnit=" + (processBusinessUnit == null ? "null" : String.valueOf(processBusinessUnit.getID())) + 
			",forBusinessUnit=" + (forBusinessUnit == null ? "null" : String.valueOf(forBusinessUnit.getID())) + 
			",invoicedBusinessUnit=" + (invoicedBusinessUnit == null ? "null" : String.valueOf(invoicedBusinessUnit.getID())) +
			",uniqueItem=" + (uniqueItem == null ? "null" : String.valueOf(uniqueItem.getID())) + 
			",reasonCode=" + (reasonCode == null ? "null" : String.valueOf(reasonCode.getID())) + 
			",quantity=" + quantity + 
			",outOfCircYear=" + outOfCircYear + 
			",outOfCircWeek=" + outOfCircWeek + 
			",outOfCircDay=" + outOfCircDay + 
			",weeksInUsePrevIssue=" + weeksInUsePrevIssue + 
			",weeksInUseThisIssue=" + weeksInUseThisIssue + 
			",normLifeTime=" + normLifeTime + 
			",theoreticalPercentage=" + theoreticalPercentage + 
			",enteredPercentage=" + enteredPercentage + 
			",toBeChargePercentage=" + toBeChargePercentage + 
			",ragReason=" + (ragReason == null ? "null" : String.valueOf(ragReason.getID())) + 
			",customer=" + (customer == null ? "null" : String.valueOf(customer.getID())) + 
			",status=" + status +
			",wearerEmployment=" + (wearerEmployment == null ? "null" : String.valueOf(wearerEmployment.getID())) +
			",distributionPoint=" + (distributionPoint == null ? "null" : String.valueOf(distributionPoint.getID())) +
			",invoiceHeaderID=" + invoiceHeaderID + 
			",product=" + (product == null ? "null" : String.valueOf(product.getID())) + 
			",workstationCode=" + workstationCode + 
			",customerOwned=" + customerOwned + 
			",customerRelated=" + customerRelated + 
			",qualityGrade=" + (qualityGrade == null ? "null" : String.valueOf(qualityGrade.getID())) + 
			",residualValue=" + residualValue + 
			",currency=" + (currency == null ? "null" : String.valueOf(currency.getID())) + 
			",size=" + (size == null ? "null" : String.valueOf(size.getID())) + 
			",amount=" + amount +
			", packingNoteID=" + packingNoteID;
	}
	
	/**
	 * @methodtype set 
	 */
	public void setDBFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
	
	/**
	 * @methodtype get
	 */
	public char getDBFlag()
	{
		return this.dbFlag;
	}
	// The transient dates are serialized as longs
	private void writeObject(ObjectOutputStream s) throws IOException
	{
		// defaultWriteObject must come first, followed by the two longs in this order: inCircDate,
		// then endDateFullRent. readObject reads them back by position only, so reordering either
		// side swaps the two dates.
		s.defaultWriteObject();
		s.writeLong(ABSDateUtils.fromDateToLong(inCircDate));
		s.writeLong(ABSDateUtils.fromDateToLong(endDateFullRent));
	}

	private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		// The longs are read in the order writeObject wrote them. ABSDateUtils decides how a null
		// date maps to and from a long.
		inCircDate = ABSDateUtils.fromLongToDate(s.readLong());
		endDateFullRent = ABSDateUtils.fromLongToDate(s.readLong());
	}
		
	public void setDummyNANNumber(long dummyNANNumber)
	{
		this.dummyNANNumber = dummyNANNumber;
	}
		/**
		 * @methodtype get
		 */
	public long getDummyNANNumber()
	{
		return this.dummyNANNumber;
	}

	/**
	 * @param dummyFinishingMethodID
	 */
	public void setDummyFinishingMethodID(long dummyFinishingMethodID) {
		this.dummyFinishingMethodID = dummyFinishingMethodID;
	}

	/**
	 * @methodtype get
	 */
	public long getDummyFinishingMethodID() {
		return this.dummyFinishingMethodID;
	}

	/**
	 * This method is used to set areaCode. 
	 * @methodtype set
	 */
public void setAreaCode(String areaCode) {
	this.areaCode = areaCode;
}

/**
 * This method will return the areaCode stored.
 * @methodtype get
 */
public String getAreaCode() {
	return areaCode;
}

	/**
	 * returns the value of minimumAmountCharged
	 */
	public boolean isMinimumAmountCharged() {
		return minimumAmountCharged;
	}

	/**
	 * sets the minimumAmountCharged
	 */
	public void setMinimumAmountCharged(boolean minimumAmountCharged) {
		this.minimumAmountCharged = minimumAmountCharged;
	}

	/**
	 * returns the value of invoiceLineSubtypeID
	 */
	public long getInvoiceLineSubtypeID() {
		return invoiceLineSubtypeID;
	}

	/**
	 * sets the invoiceLineSubtypeID
	 */
	public void setInvoiceLineSubtypeID(long invoiceLineSubtypeID) {
		// fillDefaultValues does not reset this field, so a reused record keeps its previous
		// subtype ID until this setter runs again.
		this.invoiceLineSubtypeID = invoiceLineSubtypeID;
	}

	/**
	 * returns the value of lossChargeInvoiceLineID
	 */
	public long getLossChargeInvoiceLineID() {
		return lossChargeInvoiceLineID;
	}

	/**
	 * sets the lossChargeInvoiceLineID
	 */
	public void setLossChargeInvoiceLineID(long lossChargeInvoiceLineID) {
		// This replaces the -999 start value, and the ID passed in is not checked.
		this.lossChargeInvoiceLineID = lossChargeInvoiceLineID;
	}
	}
