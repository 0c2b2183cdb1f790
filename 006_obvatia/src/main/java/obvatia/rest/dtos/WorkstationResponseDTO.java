package obvatia.rest.dtos;

/**
 * TODO
 */
public class WorkstationResponseDTO {
}//class closure
