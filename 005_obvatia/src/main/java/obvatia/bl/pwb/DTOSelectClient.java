package obvatia.bl.pwb;

import java.io.Serializable;
import obvatia.bl.garment.Flag;

public class DTOSelectClient implements Serializable {

    private String clientName;
    private long clientNumber;
    private boolean clientResidentServicesParticipant;
    private String departmentDescription;
    private long departmentNo;
    private Flag flag;
    private long ID;
    private String positionCode;
    private String roomNo;
    private String rowCode;
    private String shortCountCode;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientNumber(long clientNumber) {
        this.clientNumber = clientNumber;
    }

    public void setClientResidentServicesParticipant(boolean clientResidentServicesParticipant) {
        this.clientResidentServicesParticipant = clientResidentServicesParticipant;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public void setDepartmentNo(long departmentNo) {
        this.departmentNo = departmentNo;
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

    public void setPositionCode(String positionCode) {
        this.positionCode = positionCode;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }

    public void setRowCode(String rowCode) {
        this.rowCode = rowCode;
    }

    public void setShortCountCode(String shortCountCode) {
        this.shortCountCode = shortCountCode;
    }
}
