package obvatia.rest.dtos;

/**
 * Workstation data sent to the client: its ID and code, its plant, plant department and buID. The
 * long IDs read 0 when never set.
 */
public class WorkstationResponseDTO {

    private long buID;
    private long plantDepID;
    private long plantID;
    private String wsCode;
    private long wsID;

    public long getBuID() {

        return buID;
    } //method closure

    public void setBuID(final long buID) {

        this.buID = buID;
    } //method closure

    public long getPlantDepID() {

        return plantDepID;
    } //method closure

    public void setPlantDepID(final long plantDepID) {

        this.plantDepID = plantDepID;
    } //method closure

    public long getPlantID() {

        return plantID;
    } //method closure

    public void setPlantID(final long plantID) {

        this.plantID = plantID;
    } //method closure

    public String getWsCode() {

        return wsCode;
    } //method closure

    public void setWsCode(final String wsCode) {

        this.wsCode = wsCode;
    } //method closure

    public long getWsID() {

        return wsID;
    } //method closure

    public void setWsID(final long wsID) {

        this.wsID = wsID;
    } //method closure
}//class closure
