package obvatia.dto.garment;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;

public class DTOWearerSmall extends PersistentObject {

    private String customerEmployeeNumber;
    private Date dateActive;
    private Date dateInactive;
    private boolean dummyForPool;
    private String emblemName;
    private String firstName;
    private String fullName;
    private String myGender;
    private long number;
    private String remark;
    private String searchName;
    private char sex;
    private long systemUserID;
    private Timestamp timestamp;
    private DTOCode flag;

    public DTOWearerSmall() {
        this(-1);
    }

    public DTOWearerSmall(long id) {
        super(id);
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

    public String getEmblemName() {
        return emblemName;
    }

    public void setEmblemName(String emblemName) {
        this.emblemName = emblemName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getMyGender() {
        return myGender;
    }

    public void setMyGender(String myGender) {
        this.myGender = myGender;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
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

    public char getSex() {
        return sex;
    }

    public void setSex(char sex) {
        this.sex = sex;
    }

    public long getSystemUserID() {
        return systemUserID;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public DTOCode getFlag() {
        return flag;
    }

    public void setFlag(DTOCode flag) {
        this.flag = flag;
    }
}
