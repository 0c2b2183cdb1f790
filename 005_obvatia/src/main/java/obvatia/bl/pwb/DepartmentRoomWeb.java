/*
 * Holds a department room as a persistent record that adds a client id and name, a client count
 * and a status to the room number, department, distribution point and active flag. Every member is
 * a plain accessor, and no field is derived from another.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;

public class DepartmentRoomWeb extends PersistentObject {

    private boolean active;
    /**
     * The client id is kept as a String, unlike the long ids used by other classes here.
     * clientName is set separately, and this class does not keep the two in step.
     */
    private String clientId;
    private String clientName;
    private Department department;
    private DistributionPoint distributionPoint;
    /**
     * Stored as given and not computed from clientId or clientName, so it can differ from them.
     */
    private int numberOfClients;
    private String roomNumber;
    /**
     * A bare int with no allowed range checked here.
     */
    private int status;

    public DepartmentRoomWeb() {
        this(-1);
    }

    public DepartmentRoomWeb(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public int getNumberOfClients() {
        return numberOfClients;
    }

    public void setNumberOfClients(int numberOfClients) {
        this.numberOfClients = numberOfClients;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
