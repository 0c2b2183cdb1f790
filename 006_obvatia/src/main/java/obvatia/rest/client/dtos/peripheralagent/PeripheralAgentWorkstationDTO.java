/*
 * Describes one workstation to a peripheral agent: its numeric ID, code, description and whether a
 * multi-read scanner is attached. It has plain getters and setters with no checks.
 */
package obvatia.rest.client.dtos.peripheralagent;

public class PeripheralAgentWorkstationDTO {

    /**
     * Primitive long, so an unset ID reads 0; the code and description strings read null instead.
     */
    private long workstationID;
    private boolean multiReadScannerAttached;
    private String workstationCode;
    private String workstationDescription;

    public long getWorkstationID() {
        return workstationID;
    }

    public void setWorkstationID(long workstationID) {
        this.workstationID = workstationID;
    }

    public boolean isMultiReadScannerAttached() {
        return multiReadScannerAttached;
    }

    public void setMultiReadScannerAttached(boolean multiReadScannerAttached) {
        this.multiReadScannerAttached = multiReadScannerAttached;
    }

    public String getWorkstationCode() {
        return workstationCode;
    }

    public void setWorkstationCode(String workstationCode) {
        this.workstationCode = workstationCode;
    }

    public String getWorkstationDescription() {
        return workstationDescription;
    }

    public void setWorkstationDescription(String workstationDescription) {
        this.workstationDescription = workstationDescription;
    }
}
