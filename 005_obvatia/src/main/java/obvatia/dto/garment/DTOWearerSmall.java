package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class DTOWearerSmall implements Serializable {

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

    public void setCustomerEmployeeNumber(String customerEmployeeNumber) {
        this.customerEmployeeNumber = customerEmployeeNumber;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public void setDummyForPool(boolean dummyForPool) {
        this.dummyForPool = dummyForPool;
    }

    public void setEmblemName(String emblemName) {
        this.emblemName = emblemName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setMyGender(String myGender) {
        this.myGender = myGender;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public void setSex(char sex) {
        this.sex = sex;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
