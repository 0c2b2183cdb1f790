/*
 * Holds the resident-specific data of a client on top of what Client already carries: birth and
 * deceased dates, a category, a room, a label name, a laundry flag, a list of contact persons and
 * a count of locations. Each is reached through a plain getter and setter pair, with no checks and
 * no derived values.
 */
package obvatia.bl.pwb;

import java.sql.Date;
import java.util.List;

public class ClientResident extends Client {

    /**
     * A raw List, so the compiler does not check what it holds and readers must cast each element.
     * The setter keeps the caller's list itself, so later changes to that list show up here.
     */
    private List allContactPersons;
    private Date birthDate;
    private ClientCategory clientCategory;
    /**
     * Like birthDate, this is a mutable java.sql.Date kept by reference, and it stays null until
     * set.
     */
    private Date deceseadDate;
    private DepartmentRoom departmentRoom;
    private String labelName;
    private boolean laundryServicesParticipant;
    private int numberOfLocations;

    public ClientResident() {
        this(-1);
    }

    public ClientResident(long id) {
        super(id);
    }

    public List getAllContactPersons() {
        return allContactPersons;
    }

    public void setAllContactPersons(List allContactPersons) {
        this.allContactPersons = allContactPersons;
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

    public int getNumberOfLocations() {
        return numberOfLocations;
    }

    public void setNumberOfLocations(int numberOfLocations) {
        this.numberOfLocations = numberOfLocations;
    }
}
