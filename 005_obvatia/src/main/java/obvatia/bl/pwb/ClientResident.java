package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;

import java.sql.Date;
import java.util.ArrayList;

public class ClientResident extends PersistentObject {

    private String adminNumber;
    private ArrayList allContactPersons;
    private ClientBillingInfo billingInfo;
    private Date birthDate;
    private ClientCategory clientCategory;
    private long clientNumber;
    private Customer customer;
    private Date dateActive;
    private Date dateInactive;
    private Date deceseadDate;
    private DepartmentRoom departmentRoom;
    private Flag flag;
    private String labelName;
    private boolean laundryServicesParticipant;
    private String name;
    private int numberOfLocations;
    private int presortNumber;

    public ClientResident() {
        this(-1);
    }

    public ClientResident(long id) {
        super(id);
    }

    public String getAdminNumber() {
        return adminNumber;
    }

    public void setAdminNumber(String adminNumber) {
        this.adminNumber = adminNumber;
    }

    public ArrayList getAllContactPersons() {
        return allContactPersons;
    }

    public void setAllContactPersons(ArrayList allContactPersons) {
        this.allContactPersons = allContactPersons;
    }

    public ClientBillingInfo getBillingInfo() {
        return billingInfo;
    }

    public void setBillingInfo(ClientBillingInfo billingInfo) {
        this.billingInfo = billingInfo;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public ClientCategory getClientCategory() {
        return clientCategory;
    }

    public void setClientCategory(ClientCategory clientCategory) {
        this.clientCategory = clientCategory;
    }

    public long getClientNumber() {
        return clientNumber;
    }

    public void setClientNumber(long clientNumber) {
        this.clientNumber = clientNumber;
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

    public Date getDeceseadDate() {
        return deceseadDate;
    }

    public void setDeceseadDate(Date deceseadDate) {
        this.deceseadDate = deceseadDate;
    }

    public DepartmentRoom getDepartmentRoom() {
        return departmentRoom;
    }

    public void setDepartmentRoom(DepartmentRoom departmentRoom) {
        this.departmentRoom = departmentRoom;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public boolean isLaundryServicesParticipant() {
        return laundryServicesParticipant;
    }

    public void setLaundryServicesParticipant(boolean laundryServicesParticipant) {
        this.laundryServicesParticipant = laundryServicesParticipant;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumberOfLocations() {
        return numberOfLocations;
    }

    public void setNumberOfLocations(int numberOfLocations) {
        this.numberOfLocations = numberOfLocations;
    }

    public int getPresortNumber() {
        return presortNumber;
    }

    public void setPresortNumber(int presortNumber) {
        this.presortNumber = presortNumber;
    }
}
