package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class MoveWearerEmploymentRequestDTO {
}//class closure
