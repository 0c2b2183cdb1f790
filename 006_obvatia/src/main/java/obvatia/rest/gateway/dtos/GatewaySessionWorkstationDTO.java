/*
 * Describes a workstation by its own id, a business unit id and a plant department id, plus a
 * nested WorkstationPlantDTO. The three ids are primitive longs, so an unset id reads 0 rather
 * than null. The plant reference stays null until setPlant is called.
 */
package obvatia.rest.gateway.dtos;

public class GatewaySessionWorkstationDTO {

    private WorkstationPlantDTO plant;
    private long businessUnitID;
    private long id;
    private long plantDepartmentID;

    public WorkstationPlantDTO getPlant() {

        return plant;
    } //method closure

    public void setPlant(final WorkstationPlantDTO plant) {

        this.plant = plant;
    } //method closure

    public long getBusinessUnitID() {

        return businessUnitID;
    } //method closure

    public void setBusinessUnitID(final long businessUnitID) {

        this.businessUnitID = businessUnitID;
    } //method closure

    public long getId() {

        return id;
    } //method closure

    public void setId(final long id) {

        this.id = id;
    } //method closure

    public long getPlantDepartmentID() {

        return plantDepartmentID;
    } //method closure

    public void setPlantDepartmentID(final long plantDepartmentID) {

        this.plantDepartmentID = plantDepartmentID;
    } //method closure
}//class closure
