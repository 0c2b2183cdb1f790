/*
 * Holds the data of one scan of an item: the ids read (primaryID and secondaryID), the item,
 * product, size, customer, department, distribution point and wearer links, the business unit,
 * scan station and time, route, status, stays, quality and treatment details, and a list of flags.
 * Each setter stores its argument as given, with no check against the other fields. Keeping, for
 * example, scanTimestamp consistent with week, year and dayNo is up to whoever fills the object. A
 * new Scan has null references, zero numbers and false flags until its setters run.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

public class Scan extends PersistentObject {

	/**
	 * allFlags is a raw List, so its element type is not fixed here. getAllFlags returns the
	 * stored list itself, so a caller that changes it changes this scan's flags, and it is null
	 * until setAllFlags runs.
	 */
	private List allFlags;
	private BusinessUnit businessUnit;
	private CustomerLink customerLink;
	private int dayNo;
	private int daysLate;
	private DistributionPointLink distributionPointLink;
	/**
	 * issueDate, lastDeliveryDate and pickupDate use java.sql.Date, while scanTimestamp uses
	 * java.sql.Timestamp. All are mutable objects that the setters store without copying, so
	 * changing one after setting it changes this scan too.
	 */
	private Date issueDate;
	/**
	 * lastDeliveryNoteNumber is a long that reads 0 until set.
	 */
	private long lastDeliveryNoteNumber;
	private MultiReadExceptionReason multiReadExceptionReason;
	/**
	 * prevStay and stay are two separate Stay references. Setting one never updates the other, so
	 * a caller that moves the current stay into prevStay must make both assignments itself.
	 */
	private Stay prevStay;
	private String primaryID;
	private ProductLink productLink;
	private QualityGrade qualityGrade;
	private QualityTestType qualityTestType;
	private ReasonCode reasonCode;
	private Route route;
	/**
	 * scanDateOffset is a plain int with no unit or range enforced here. It is stored apart from
	 * scanTimestamp, and this class does not apply it to that time.
	 */
	private int scanDateOffset;
	private String scanStation;
	private Timestamp scanTimestamp;
	private String secondaryID;
	private SizeDefinitionLink sizeDefinitionLink;
	private Status status;
	private Stay stay;
	/**
	 * transactionType is a TransactionType object here, whereas ReturnToStockUIPO keeps its
	 * transaction type as an int.
	 */
	private TransactionType transactionType;
	private TreatmentType treatmentType;
	private UniqueItemLink uniqueItemLink;
	private WashingProcess washingProcess;
	private WearerEmploymentLink wearerEmploymentLink;
	/**
	 * week, year and dayNo are separate ints, 0 by default, that are neither derived from
	 * scanTimestamp nor checked against it. Fill them from the same date as the timestamp so they
	 * agree.
	 */
	private int week;
	private int year;
	/**
	 * customerOwned and virtual default to false, as does hasTreatmentScan, and change only
	 * through their setters.
	 */
	private boolean customerOwned;
	/**
	 * batchnumber is written by setBatchnumber and read by getBathcnumber; both use this one
	 * field.
	 */
	private String batchnumber;
	private DepartmentLink departmentLink;
	private boolean hasTreatmentScan;
	private Date lastDeliveryDate;
	/**
	 * minutesInPreviousBuffer and minutesSinceInscan are whole minutes held as int and are set
	 * independently of scanTimestamp.
	 */
	private int minutesInPreviousBuffer;
	private int minutesSinceInscan;
	private Date pickupDate;
	private String productionProcessBufferDescription;
	/**
	 * rejectedScanID is a raw long id, 0 until set, rather than a link object like most other
	 * references here.
	 */
	private long rejectedScanID;
	private boolean virtual;

	public Scan() {
		this(-1);
	}

	public Scan(long id) {
		super(id);
	}

	public List getAllFlags() {
		return allFlags;
	}

	public void setAllFlags(List allFlags) {
		this.allFlags = allFlags;
	}

	public String getBathcnumber() {
		return batchnumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public int getDayNo() {
		return dayNo;
	}

	public void setDayNo(int dayNo) {
		this.dayNo = dayNo;
	}

	public int getDaysLate() {
		return daysLate;
	}

	public void setDaysLate(int daysLate) {
		this.daysLate = daysLate;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public long getLastDeliveryNoteNumber() {
		return lastDeliveryNoteNumber;
	}

	public void setLastDeliveryNoteNumber(long lastDeliveryNoteNumber) {
		this.lastDeliveryNoteNumber = lastDeliveryNoteNumber;
	}

	public MultiReadExceptionReason getMultiReadExceptionReason() {
		return multiReadExceptionReason;
	}

	public void setMultiReadExceptionReason(MultiReadExceptionReason multiReadExceptionReason) {
		this.multiReadExceptionReason = multiReadExceptionReason;
	}

	public Stay getPrevStay() {
		return prevStay;
	}

	public void setPrevStay(Stay prevStay) {
		this.prevStay = prevStay;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public QualityTestType getQualityTestType() {
		return qualityTestType;
	}

	public void setQualityTestType(QualityTestType qualityTestType) {
		this.qualityTestType = qualityTestType;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public int getScanDateOffset() {
		return scanDateOffset;
	}

	public void setScanDateOffset(int scanDateOffset) {
		this.scanDateOffset = scanDateOffset;
	}

	public String getScanStation() {
		return scanStation;
	}

	public void setScanStation(String scanStation) {
		this.scanStation = scanStation;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}

	public WearerEmploymentLink getWearerEmploymentLink() {
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink) {
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public void setBatchnumber(String batchnumber) {
		this.batchnumber = batchnumber;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public void setHasTreatmentScan(boolean hasTreatmentScan) {
		this.hasTreatmentScan = hasTreatmentScan;
	}

	public void setLastDeliveryDate(Date lastDeliveryDate) {
		this.lastDeliveryDate = lastDeliveryDate;
	}

	public void setMinutesInPreviousBuffer(int minutesInPreviousBuffer) {
		this.minutesInPreviousBuffer = minutesInPreviousBuffer;
	}

	public void setMinutesSinceInscan(int minutesSinceInscan) {
		this.minutesSinceInscan = minutesSinceInscan;
	}

	public void setPickupDate(Date pickupDate) {
		this.pickupDate = pickupDate;
	}

	public void setProductionProcessBufferDescription(String productionProcessBufferDescription) {
		this.productionProcessBufferDescription = productionProcessBufferDescription;
	}

	public void setRejectedScanID(long rejectedScanID) {
		this.rejectedScanID = rejectedScanID;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}
}
