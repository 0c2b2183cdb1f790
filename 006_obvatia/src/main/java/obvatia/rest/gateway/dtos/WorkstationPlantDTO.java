package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WorkstationPlantDTO {
}//class closure
