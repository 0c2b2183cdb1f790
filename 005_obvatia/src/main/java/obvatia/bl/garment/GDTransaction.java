/*
 * Flat record of one GD transaction. It carries wearer identity and dates, product and size codes,
 * customer, business unit and cost centre, batch data and a delivery Status, each as a plain field
 * with a getter and setter. Nothing in the class derives one field from another or validates a
 * value. Each field reads back what was last set, and unset fields stay null, false or zero. Most
 * related data comes as codes or numbers; only customer, businessUnit and status are object
 * references.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Timestamp;

public class GDTransaction extends PersistentObject {

    /**
     * The date fields use java.sql.Date, while creationDate is a java.sql.Timestamp, which also
     * carries time of day and nanoseconds. Converting between the two changes precision.
     */
    private Date acceptDate;
    private Date batchDate;
    /**
     * batchNumber pairs with batchDate; neither is checked against the other.
     */
    private int batchNumber;
    private BusinessUnit businessUnit;
    private String cardNumber;
    private int changesPerWeek;
    /**
     * Cost centre, function, grade, product and size appear only as codes, so this record holds no
     * link to the matching objects.
     */
    private String costCenterCode;
    private Timestamp creationDate;
    /**
     * credit, changesPerWeek and gdTransactionType are plain ints with no range or set of
     * constants defined here.
     */
    private int credit;
    private Customer customer;
    /**
     * customerOwned and personalizedItem are primitive booleans, so an unset value reads as false.
     */
    private boolean customerOwned;
    /**
     * departmentNumber, wearerNumber and numberOfWashings are longs that read as 0 when never set.
     */
    private long departmentNumber;
    /**
     * The only wrapper Boolean in this class. It stays null until set, and unboxing it, as in if
     * (t.isDummyForPool()), throws NullPointerException while it is null.
     */
    private Boolean dummyForPool;
    private Date exportDate;
    private String functionCode;
    private String garmentDispenserCode;
    private int gdTransactionType;
    private String gradeCode;
    private Date lastIssueDate;
    /**
     * myGender and sex are separate strings; neither setter touches the other.
     */
    private String myGender;
    private long numberOfWashings;
    private boolean personalizedItem;
    /**
     * primaryID and secondaryID are strings independent of the numeric id kept by
     * PersistentObject.
     */
    private String primaryID;
    private String productCode;
    private String productDescription;
    private Date productTransactionDate;
    private String secondaryID;
    private String sex;
    private String sizeCode;
    /**
     * The active and inactive dates are stored without checking that one comes before the other;
     * either may be null.
     */
    private Date wearerDateActive;
    private Date wearerDateInactive;
    /**
     * First name and name are separate fields and are never joined here.
     */
    private String wearerFirstName;
    private String wearerName;
    private long wearerNumber;
    /**
     * Current and old values sit side by side: adminNr with oldAdminNumber, and
     * garmentDispenserCode with oldGDCode. No setter here moves a current value into its old
     * counterpart.
     */
    private String adminNr;
    private String oldAdminNumber;
    private String oldGDCode;
    /**
     * Status reference, stored as given and null until set.
     */
    private Status status;

    public GDTransaction() {
        // Passes -1 to the id constructor, so both constructors share PersistentObject's id
        // handling.
        this(-1);
    }

    public GDTransaction(long id) {
        super(id);
    }

    public Date getAcceptDate() {
        return acceptDate;
    }

    public void setAcceptDate(Date acceptDate) {
        this.acceptDate = acceptDate;
    }

    public Date getBatchDate() {
        return batchDate;
    }

    public void setBatchDate(Date batchDate) {
        this.batchDate = batchDate;
    }

    public int getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(int batchNumber) {
        this.batchNumber = batchNumber;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public int getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public String getCostCenterCode() {
        return costCenterCode;
    }

    public void setCostCenterCode(String costCenterCode) {
        this.costCenterCode = costCenterCode;
    }

    public Timestamp getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Timestamp creationDate) {
        this.creationDate = creationDate;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isCustomerOwned() {
        return customerOwned;
    }

    public void setCustomerOwned(boolean customerOwned) {
        this.customerOwned = customerOwned;
    }

    public long getDepartmentNumber() {
        return departmentNumber;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public Boolean isDummyForPool() {
        // Named like a boolean getter but returns the Boolean wrapper, so callers can receive
        // null.
        return dummyForPool;
    }

    public void setDummyForPool(Boolean dummyForPool) {
        // Accepts null, which returns the value to its unset state.
        this.dummyForPool = dummyForPool;
    }

    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(Date exportDate) {
        this.exportDate = exportDate;
    }

    public String getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(String functionCode) {
        this.functionCode = functionCode;
    }

    public String getGarmentDispenserCode() {
        return garmentDispenserCode;
    }

    public void setGarmentDispenserCode(String garmentDispenserCode) {
        this.garmentDispenserCode = garmentDispenserCode;
    }

    public int getGdTransactionType() {
        return gdTransactionType;
    }

    public void setGdTransactionType(int gdTransactionType) {
        this.gdTransactionType = gdTransactionType;
    }

    public String getGradeCode() {
        return gradeCode;
    }

    public void setGradeCode(String gradeCode) {
        this.gradeCode = gradeCode;
    }

    public Date getLastIssueDate() {
        return lastIssueDate;
    }

    public void setLastIssueDate(Date lastIssueDate) {
        this.lastIssueDate = lastIssueDate;
    }

    public String getMyGender() {
        return myGender;
    }

    public void setMyGender(String myGender) {
        this.myGender = myGender;
    }

    public long getNumberOfWashings() {
        return numberOfWashings;
    }

    public void setNumberOfWashings(long numberOfWashings) {
        this.numberOfWashings = numberOfWashings;
    }

    public boolean isPersonalizedItem() {
        return personalizedItem;
    }

    public void setPersonalizedItem(boolean personalizedItem) {
        this.personalizedItem = personalizedItem;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public Date getProductTransactionDate() {
        return productTransactionDate;
    }

    public void setProductTransactionDate(Date productTransactionDate) {
        this.productTransactionDate = productTransactionDate;
    }

    public String getSecondaryID() {
        return secondaryID;
    }

    public void setSecondaryID(String secondaryID) {
        this.secondaryID = secondaryID;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public Date getWearerDateActive() {
        return wearerDateActive;
    }

    public void setWearerDateActive(Date wearerDateActive) {
        this.wearerDateActive = wearerDateActive;
    }

    public Date getWearerDateInactive() {
        return wearerDateInactive;
    }

    public void setWearerDateInactive(Date wearerDateInactive) {
        this.wearerDateInactive = wearerDateInactive;
    }

    public String getWearerFirstName() {
        return wearerFirstName;
    }

    public void setWearerFirstName(String wearerFirstName) {
        this.wearerFirstName = wearerFirstName;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getAdminNr() {
        return adminNr;
    }

    public void setAdminNr(String adminNr) {
        this.adminNr = adminNr;
    }

    public String getOldAdminNumber() {
        return oldAdminNumber;
    }

    public void setOldAdminNumber(String oldAdminNumber) {
        this.oldAdminNumber = oldAdminNumber;
    }

    public String getOldGDCode() {
        return oldGDCode;
    }

    public void setOldGDCode(String oldGDCode) {
        this.oldGDCode = oldGDCode;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
