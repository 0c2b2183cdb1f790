package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WearerDTO {
}//class closure
