package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WearerEmploymentDTO {
}//class closure
