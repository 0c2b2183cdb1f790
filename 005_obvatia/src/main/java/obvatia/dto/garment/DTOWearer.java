/*
 * Represents a wearer with names, a wearer number, a number, a remark and the dates the wearer
 * became active and inactive, and extends PersistentObject for the id. All three constructors end
 * in PersistentObject's id constructor, and DTOWearerSmall builds on this class.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOWearer extends PersistentObject {

    private String remark;
    private Date dateInactive;
    private long wearerNumber;
    private String fullName;
    private String searchName;
    /**
     * Both dates are java.sql.Date values that start null; nothing here keeps dateActive before
     * dateInactive.
     */
    private Date dateActive;
    private String firstName;
    private long number;

    /**
     * Delegates with -1 as the id, leaving every other field at its default.
     */
    public DTOWearer() {
        this(-1);
    }

    public DTOWearer(long id) {
        super(id);
    }

    /**
     * Sets the id and six fields from its arguments but not firstName or number, which stay null
     * and 0. Callers who need those two must call setFirstName and setNumber afterwards.
     */
    public DTOWearer(long id, String remark, Date dateInactive, long wearerNumber, String fullName, String searchName, Date dateActive) {
        super(id);
        this.remark = remark;
        this.dateInactive = dateInactive;
        this.wearerNumber = wearerNumber;
        this.fullName = fullName;
        this.searchName = searchName;
        this.dateActive = dateActive;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }
}
