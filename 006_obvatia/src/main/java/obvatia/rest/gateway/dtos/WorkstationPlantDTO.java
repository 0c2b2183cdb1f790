package obvatia.rest.gateway.dtos;

public class WorkstationPlantDTO {

    private String code;
    /**
     * Primitive long, so a missing plant ID reads as 0 rather than null.
     */
    private long plantID;

    public String getCode() {

        return code;
    } //method closure

    public void setCode(final String code) {

        this.code = code;
    } //method closure

    public long getPlantID() {

        return plantID;
    } //method closure

    public void setPlantID(final long plantID) {

        this.plantID = plantID;
    } //method closure
}//class closure
