/*
 * Holds the data of one wearer: identity and names, customer and employee numbers, active and
 * inactive dates, email details, emblem text, flag and flag start date, language, login fields,
 * employments and dialog flex fields. Alongside current values it keeps earlier ones
 * (prevCustomerEmployeeNumber, prevDummyForPool) and several change markers (changeDateInactive,
 * changeWearerGD, changedWearerGD), so old and new state can sit side by side on one object. Each
 * field has a plain getter and setter, and this class derives, validates or synchronises nothing.
 * ActivateAction is a nested enum with a single value.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

import java.sql.Date;
import java.util.List;
import obvatia.bl.applicationaccess.DialogFlexFields;

public class Wearer extends PersistentObject {

    /**
     * Null unless set; the only value ActivateAction offers is REACTIVATE.
     */
    private ActivateAction activateAction;
    private String attachFlagRemark;
    /**
     * Uses java.sql.Date, like most of the other date fields in this class.
     */
    private Date attachFlagStartDate;
    private boolean attachUniqueItemFlags;
    /**
     * The list reference is stored and returned as is, with no copy, so callers that add to it
     * change this wearer; it stays null until set.
     */
    private List<Long> canceledWorkOrderNumbers;
    /**
     * These boolean markers start false and change only through their setters; no other member of
     * this class uses them.
     */
    private boolean changeDateInactive;
    private boolean changeWearerGD;
    /**
     * changeWearerGD and changedWearerGD are separate fields with no link between them, so setting
     * one leaves the other as it was.
     */
    private boolean changedWearerGD;
    /**
     * Stored and returned unchanged; this class does not derive it from password or compare the
     * two.
     */
    private String convertedPassword;
    private Date creationDate;
    private Customer customer;
    /**
     * Kept as a String, so letters and leading zeros are preserved. prevCustomerEmployeeNumber
     * holds a second value that is set on its own.
     */
    private String customerEmployeeNumber;
    private Date dateActive;
    /**
     * No check that dateInactive falls after dateActive, and either may be null.
     */
    private Date dateInactive;
    /**
     * prevDummyForPool holds a second value set separately; this class never copies one into the
     * other.
     */
    private boolean dummyForPool;
    private String emailAddress;
    /**
     * Plain int code with no range check; this class gives no meaning to its values.
     */
    private int emailStatus;
    /**
     * emblemName and emblemNameLine2 are independent strings, and emblemNameOption is an int whose
     * values this class does not interpret.
     */
    private String emblemName;
    private String emblemNameLine2;
    private int emblemNameOption;
    private String firstName;
    /**
     * The flag and flagStartDate are separate fields, so setting one does not set the other,
     * unlike WearerFlag, which carries its own start date.
     */
    private Flag flag;
    private Date flagStartDate;
    /**
     * fullName, firstName and searchName are each set on their own; none is built from the others
     * here.
     */
    private String fullName;
    private Date garmentsBudgetChangeDate;
    private Date installDate;
    /**
     * A raw long id, 0 until set, rather than a reference to a language object.
     */
    private long languageID;
    /**
     * The minimum and maximum employment sequence numbers are stored, not computed from
     * wearerEmployments, so they can drift if the list changes and these fields are not updated
     * with it.
     */
    private int maxWearerEmploymentSeq;
    private int minWearerEmploymentSeq;
    private MUAWearerProfile muaWearerProfile;
    /**
     * myGender (a String) and sex (a char) are independent fields; setting one leaves the other
     * untouched.
     */
    private String myGender;
    private String password;
    private String prevCustomerEmployeeNumber;
    private boolean prevDummyForPool;
    private String remark;
    private boolean removeResValueFromUI;
    private String searchName;
    /**
     * Defaults to the zero char until set, as a char field cannot be null.
     */
    private char sex;
    /**
     * Shared by reference through the getter and setter; null until set.
     */
    private List<WearerEmployment> wearerEmployments;
    /**
     * wearerNumber and number are two separate long fields, both 0 until set; nothing here keeps
     * them equal.
     */
    private long wearerNumber;
    private boolean webWearer;
    private long number;
    /**
     * The DialogFlexFields list is stored by reference and is null until set.
     */
    private List<DialogFlexFields> allDialogFlexFields;

    /**
     * Passes -1 as the id to PersistentObject.
     */
    public Wearer() {
        this(-1);
    }

    public Wearer(long id) {
        super(id);
    }

    public ActivateAction getActivateAction() {
        return activateAction;
    }

    public void setActivateAction(ActivateAction activateAction) {
        this.activateAction = activateAction;
    }

    public String getAttachFlagRemark() {
        return attachFlagRemark;
    }

    public void setAttachFlagRemark(String attachFlagRemark) {
        this.attachFlagRemark = attachFlagRemark;
    }

    public Date getAttachFlagStartDate() {
        return attachFlagStartDate;
    }

    public void setAttachFlagStartDate(Date attachFlagStartDate) {
        this.attachFlagStartDate = attachFlagStartDate;
    }

    public boolean isAttachUniqueItemFlags() {
        return attachUniqueItemFlags;
    }

    public void setAttachUniqueItemFlags(boolean attachUniqueItemFlags) {
        this.attachUniqueItemFlags = attachUniqueItemFlags;
    }

    public List<Long> getCanceledWorkOrderNumbers() {
        return canceledWorkOrderNumbers;
    }

    public void setCanceledWorkOrderNumbers(List<Long> canceledWorkOrderNumbers) {
        this.canceledWorkOrderNumbers = canceledWorkOrderNumbers;
    }

    public boolean isChangeDateInactive() {
        return changeDateInactive;
    }

    public void setChangeDateInactive(boolean changeDateInactive) {
        this.changeDateInactive = changeDateInactive;
    }

    public boolean isChangeWearerGD() {
        return changeWearerGD;
    }

    public void setChangeWearerGD(boolean changeWearerGD) {
        this.changeWearerGD = changeWearerGD;
    }

    public boolean isChangedWearerGD() {
        return changedWearerGD;
    }

    public void setChangedWearerGD(boolean changedWearerGD) {
        this.changedWearerGD = changedWearerGD;
    }

    public String getConvertedPassword() {
        return convertedPassword;
    }

    public void setConvertedPassword(String convertedPassword) {
        this.convertedPassword = convertedPassword;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getCustomerEmployeeNumber() {
        return customerEmployeeNumber;
    }

    public void setCustomerEmployeeNumber(String customerEmployeeNumber) {
        this.customerEmployeeNumber = customerEmployeeNumber;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public boolean isDummyForPool() {
        return dummyForPool;
    }

    public void setDummyForPool(boolean dummyForPool) {
        this.dummyForPool = dummyForPool;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public int getEmailStatus() {
        return emailStatus;
    }

    public void setEmailStatus(int emailStatus) {
        this.emailStatus = emailStatus;
    }

    public String getEmblemName() {
        return emblemName;
    }

    public void setEmblemName(String emblemName) {
        this.emblemName = emblemName;
    }

    public String getEmblemNameLine2() {
        return emblemNameLine2;
    }

    public void setEmblemNameLine2(String emblemNameLine2) {
        this.emblemNameLine2 = emblemNameLine2;
    }

    public int getEmblemNameOption() {
        return emblemNameOption;
    }

    public void setEmblemNameOption(int emblemNameOption) {
        this.emblemNameOption = emblemNameOption;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public Date getFlagStartDate() {
        return flagStartDate;
    }

    public void setFlagStartDate(Date flagStartDate) {
        this.flagStartDate = flagStartDate;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Date getGarmentsBudgetChangeDate() {
        return garmentsBudgetChangeDate;
    }

    public void setGarmentsBudgetChangeDate(Date garmentsBudgetChangeDate) {
        this.garmentsBudgetChangeDate = garmentsBudgetChangeDate;
    }

    public Date getInstallDate() {
        return installDate;
    }

    public void setInstallDate(Date installDate) {
        this.installDate = installDate;
    }

    public long getLanguageID() {
        return languageID;
    }

    public void setLanguageID(long languageID) {
        this.languageID = languageID;
    }

    public int getMaxWearerEmploymentSeq() {
        return maxWearerEmploymentSeq;
    }

    public void setMaxWearerEmploymentSeq(int maxWearerEmploymentSeq) {
        this.maxWearerEmploymentSeq = maxWearerEmploymentSeq;
    }

    public int getMinWearerEmploymentSeq() {
        return minWearerEmploymentSeq;
    }

    public void setMinWearerEmploymentSeq(int minWearerEmploymentSeq) {
        this.minWearerEmploymentSeq = minWearerEmploymentSeq;
    }

    public MUAWearerProfile getMuaWearerProfile() {
        return muaWearerProfile;
    }

    public void setMuaWearerProfile(MUAWearerProfile muaWearerProfile) {
        this.muaWearerProfile = muaWearerProfile;
    }

    public String getMyGender() {
        return myGender;
    }

    public void setMyGender(String myGender) {
        this.myGender = myGender;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPrevCustomerEmployeeNumber() {
        return prevCustomerEmployeeNumber;
    }

    public void setPrevCustomerEmployeeNumber(String prevCustomerEmployeeNumber) {
        this.prevCustomerEmployeeNumber = prevCustomerEmployeeNumber;
    }

    public boolean isPrevDummyForPool() {
        return prevDummyForPool;
    }

    public void setPrevDummyForPool(boolean prevDummyForPool) {
        this.prevDummyForPool = prevDummyForPool;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isRemoveResValueFromUI() {
        return removeResValueFromUI;
    }

    public void setRemoveResValueFromUI(boolean removeResValueFromUI) {
        this.removeResValueFromUI = removeResValueFromUI;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public char getSex() {
        return sex;
    }

    public void setSex(char sex) {
        this.sex = sex;
    }

    public List<WearerEmployment> getWearerEmployments() {
        return wearerEmployments;
    }

    public void setWearerEmployments(List<WearerEmployment> wearerEmployments) {
        this.wearerEmployments = wearerEmployments;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public boolean isWebWearer() {
        return webWearer;
    }

    public void setWebWearer(boolean webWearer) {
        this.webWearer = webWearer;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    /**
     * Enum with one constant, REACTIVATE; the activateAction field holds either null or this
     * value.
     */
    public enum ActivateAction {
        REACTIVATE
    }

    public List<DialogFlexFields> getAllDialogFlexFields() {
        return allDialogFlexFields;
    }

    public void setAllDialogFlexFields(List<DialogFlexFields> allDialogFlexFields) {
        this.allDialogFlexFields = allDialogFlexFields;
    }
}
