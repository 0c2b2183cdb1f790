/*
 * Holds a client record over PersistentObject. It carries personal and contact data, numbers and
 * codes, and activity dates, plus a flag with its start date. It also links to a customer and to a
 * delivery point, a department and a distribution point, keeps billing data in ClientBillingInfo,
 * and holds four lists of finishing methods, rent adjustments and no-budget entries. Every
 * accessor stores or returns its field unchanged, with no checks. The only choice the class makes
 * is in the two-argument constructor, which runs the inherited fillDefaultValues only when asked.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

public class Client extends PersistentObject {

    private String adminNumber;
    /**
     * The four list fields start null and stay null until a setter runs. The setters keep the
     * caller's list itself, so later changes to that list show through the getter.
     */
    private List<ClientProdFinishingMethod> allClientProdFinishingMethods;
    private List<ClientRentAdjustment> allClientRentAdjustments;
    private List<ClientFinishingMethod> allFinishingMethods;
    private List<NoBudgetClient> allNoBudgetClients;
    /**
     * allowOneTimeCharge, allowRepair and budgetClient are ints rather than booleans, so any int,
     * not only 0 or 1, is accepted and returned.
     */
    private int allowOneTimeCharge;
    private int allowRepair;
    private ClientBillingInfo billingInfo;
    private int budgetClient;
    /**
     * Held as a bare long id rather than a reference; this class neither loads nor checks the note
     * it names.
     */
    private long clientDeliveryNoteID;
    private long clientNumber;
    private int clientType;
    private long creationSystemUserID;
    private Timestamp creationTimestamp;
    private Customer customer;
    /**
     * dateActive and dateInactive are independent. Nothing here checks their order, so an inactive
     * date earlier than the active one is accepted.
     */
    private Date dateActive;
    private Date dateInactive;
    /**
     * The three ByTypeOfClient links are separate fields. Setting one does not clear the others,
     * so more than one can be non-null at the same time.
     */
    private DeliveryPoint deliveryPointByTypeOfClient;
    private Department departmentByTypeOfClient;
    private DistributionPoint distributionPointByTypeOfClient;
    private String email;
    private String firstName;
    /**
     * flag and flagStartDate are set separately; changing the flag leaves the start date as it
     * was.
     */
    private Flag flag;
    private Date flagStartDate;
    /**
     * Stored as a byte with no range check; no value is given a meaning here.
     */
    private byte gender;
    private String legacyCode;
    private String mobilePhoneNumber;
    private String name;
    private int oneTimeCharge;
    private String phoneNumber;
    private int presortNumber;
    /**
     * Kept as a String, so leading zeros survive; no format check is made.
     */
    private String publicServiceNumber;
    private String remark;
    private String searchName;
    private String shortCountCode;
    /**
     * Held exactly as given; nothing in this class counts rented items to fill it.
     */
    private int totalRented;
    private Date invDate;

    /**
     * Delegates with id -1 and does not fill defaults.
     */
    public Client() {
        this(-1);
    }

    /**
     * Leaves every field at its Java default; fillDefaultValues is not called on this path.
     */
    public Client(long id) {
        super(id);
    }

    /**
     * With useFillDefault true, the inherited fillDefaultValues runs after super(id) has taken the
     * id. With false, this behaves exactly like the one-argument constructor.
     */
    public Client(long id, boolean useFillDefault) {
        super(id);
        if (useFillDefault) {
            fillDefaultValues();
        }
    }

    public String getAdminNumber() {
        return adminNumber;
    }

    public void setAdminNumber(String adminNumber) {
        this.adminNumber = adminNumber;
    }

    public List<ClientProdFinishingMethod> getAllClientProdFinishingMethods() {
        return allClientProdFinishingMethods;
    }

    public void setAllClientProdFinishingMethods(List<ClientProdFinishingMethod> allClientProdFinishingMethods) {
        this.allClientProdFinishingMethods = allClientProdFinishingMethods;
    }

    public List<ClientRentAdjustment> getAllClientRentAdjustments() {
        return allClientRentAdjustments;
    }

    public void setAllClientRentAdjustments(List<ClientRentAdjustment> allClientRentAdjustments) {
        this.allClientRentAdjustments = allClientRentAdjustments;
    }

    public List<ClientFinishingMethod> getAllFinishingMethods() {
        return allFinishingMethods;
    }

    public void setAllFinishingMethods(List<ClientFinishingMethod> allFinishingMethods) {
        this.allFinishingMethods = allFinishingMethods;
    }

    public List<NoBudgetClient> getAllNoBudgetClients() {
        return allNoBudgetClients;
    }

    public void setAllNoBudgetClients(List<NoBudgetClient> allNoBudgetClients) {
        this.allNoBudgetClients = allNoBudgetClients;
    }

    public int getAllowOneTimeCharge() {
        return allowOneTimeCharge;
    }

    public void setAllowOneTimeCharge(int allowOneTimeCharge) {
        this.allowOneTimeCharge = allowOneTimeCharge;
    }

    public int getAllowRepair() {
        return allowRepair;
    }

    public void setAllowRepair(int allowRepair) {
        this.allowRepair = allowRepair;
    }

    public ClientBillingInfo getBillingInfo() {
        return billingInfo;
    }

    public void setBillingInfo(ClientBillingInfo billingInfo) {
        this.billingInfo = billingInfo;
    }

    public int getBudgetClient() {
        return budgetClient;
    }

    public void setBudgetClient(int budgetClient) {
        this.budgetClient = budgetClient;
    }

    public long getClientDeliveryNoteID() {
        return clientDeliveryNoteID;
    }

    public void setClientDeliveryNoteID(long clientDeliveryNoteID) {
        this.clientDeliveryNoteID = clientDeliveryNoteID;
    }

    public long getClientNumber() {
        return clientNumber;
    }

    public void setClientNumber(long clientNumber) {
        this.clientNumber = clientNumber;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public long getCreationSystemUserID() {
        return creationSystemUserID;
    }

    public void setCreationSystemUserID(long creationSystemUserID) {
        this.creationSystemUserID = creationSystemUserID;
    }

    public Timestamp getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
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

    public DeliveryPoint getDeliveryPointByTypeOfClient() {
        return deliveryPointByTypeOfClient;
    }

    public void setDeliveryPointByTypeOfClient(DeliveryPoint deliveryPointByTypeOfClient) {
        this.deliveryPointByTypeOfClient = deliveryPointByTypeOfClient;
    }

    public Department getDepartmentByTypeOfClient() {
        return departmentByTypeOfClient;
    }

    public void setDepartmentByTypeOfClient(Department departmentByTypeOfClient) {
        this.departmentByTypeOfClient = departmentByTypeOfClient;
    }

    public DistributionPoint getDistributionPointByTypeOfClient() {
        return distributionPointByTypeOfClient;
    }

    public void setDistributionPointByTypeOfClient(DistributionPoint distributionPointByTypeOfClient) {
        this.distributionPointByTypeOfClient = distributionPointByTypeOfClient;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public byte getGender() {
        return gender;
    }

    public void setGender(byte gender) {
        this.gender = gender;
    }

    public String getLegacyCode() {
        return legacyCode;
    }

    public void setLegacyCode(String legacyCode) {
        this.legacyCode = legacyCode;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOneTimeCharge() {
        return oneTimeCharge;
    }

    public void setOneTimeCharge(int oneTimeCharge) {
        this.oneTimeCharge = oneTimeCharge;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getPresortNumber() {
        return presortNumber;
    }

    public void setPresortNumber(int presortNumber) {
        this.presortNumber = presortNumber;
    }

    public String getPublicServiceNumber() {
        return publicServiceNumber;
    }

    public void setPublicServiceNumber(String publicServiceNumber) {
        this.publicServiceNumber = publicServiceNumber;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public String getShortCountCode() {
        return shortCountCode;
    }

    public void setShortCountCode(String shortCountCode) {
        this.shortCountCode = shortCountCode;
    }

    public int getTotalRented() {
        return totalRented;
    }

    public void setTotalRented(int totalRented) {
        this.totalRented = totalRented;
    }

    public Date getInvDate() {
        return invDate;
    }

    public void setInvDate(Date invDate) {
        this.invDate = invDate;
    }
}
