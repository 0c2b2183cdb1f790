/*
 * Carries one client row for selection as Serializable data: name, number, department, room, row
 * and position codes, a flag and an id. It has getters and setters and no logic, and it does not
 * extend PersistentObject.
 */
package obvatia.bl.pwb;

import obvatia.bl.garment.Flag;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding, removing or
 * retyping a field changes that value and makes older serialized copies fail to deserialize.
 */
public class DTOSelectClient implements Serializable {

    private String clientName;
    private long clientNumber;
    private boolean clientResidentServicesParticipant;
    private String departmentDescription;
    private long departmentNo;
    /**
     * The only field that is neither a primitive nor a String. Serializing fails at runtime if it
     * holds an object whose class is not Serializable.
     */
    private Flag flag;
    /**
     * Unlike the persistent classes, there is no constructor taking an id, so ID starts at 0 and
     * changes only through setID.
     */
    private long ID;
    private String positionCode;
    private String roomNo;
    private String rowCode;
    private String shortCountCode;

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public long getClientNumber() {
        return clientNumber;
    }

    public void setClientNumber(long clientNumber) {
        this.clientNumber = clientNumber;
    }

    public boolean isClientResidentServicesParticipant() {
        return clientResidentServicesParticipant;
    }

    public void setClientResidentServicesParticipant(boolean clientResidentServicesParticipant) {
        this.clientResidentServicesParticipant = clientResidentServicesParticipant;
    }

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public long getDepartmentNo() {
        return departmentNo;
    }

    public void setDepartmentNo(long departmentNo) {
        this.departmentNo = departmentNo;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getPositionCode() {
        return positionCode;
    }

    public void setPositionCode(String positionCode) {
        this.positionCode = positionCode;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }

    public String getRowCode() {
        return rowCode;
    }

    public void setRowCode(String rowCode) {
        this.rowCode = rowCode;
    }

    public String getShortCountCode() {
        return shortCountCode;
    }

    public void setShortCountCode(String shortCountCode) {
        this.shortCountCode = shortCountCode;
    }
}
