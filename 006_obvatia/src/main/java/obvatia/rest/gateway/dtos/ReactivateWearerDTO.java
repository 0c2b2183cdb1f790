package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ReactivateWearerDTO {
}//class closure
